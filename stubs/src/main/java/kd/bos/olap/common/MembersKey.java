// Stands in for the host platform: the members of one cube cell, one per dimension in the order of its cell set.
package kd.bos.olap.common;

import java.io.Serializable;
import java.util.Arrays;

public class MembersKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] keys;

    public MembersKey(String... keys) {
        this.keys = keys == null ? new String[0] : keys.clone();
    }

    /** The member of the dimension at this index. */
    public String getKey(int index) {
        return keys[index];
    }

    public int size() {
        return keys.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return String.join("|", keys);
    }
}
