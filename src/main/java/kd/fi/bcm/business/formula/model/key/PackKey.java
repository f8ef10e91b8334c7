/*
 * The lists are copied at construction, so later edits to the caller's lists leave the key
 * unchanged.
 */
package kd.fi.bcm.business.formula.model.key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A member combination: members.get(i) is the member of dims.get(i).
 */
public class PackKey implements IPackKey, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> members;

    private final List<String> dims;

    public PackKey(List<String> members, List<String> dims) {
        this.members = new ArrayList<>(members);
        this.dims = new ArrayList<>(dims);
    }

    @Override
    public List<String> getMembers() {
        return members;
    }

    @Override
    public List<String> getDims() {
        return dims;
    }

    @Override
    public boolean equals(Object o) {
        // Only another PackKey can be equal. An IPackKey of another class never is, even with the
        // same lists, and null gives false.
        if (!(o instanceof PackKey)) {
            return false;
        }
        PackKey k = (PackKey) o;
        // Order counts: members [C1, 1001] and [1001, C1] make different keys.
        return members.equals(k.members) && dims.equals(k.dims);
    }

    @Override
    public int hashCode() {
        return Objects.hash(members, dims);
    }

    @Override
    public String toString() {
        // For example, dims [Entity, Account] with members [C1, 1001] gives "[Entity,
        // Account]=[C1, 1001]".
        return dims + "=" + members;
    }
}
