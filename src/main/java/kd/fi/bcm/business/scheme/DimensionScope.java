package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The members of one dimension a setting applies to: the members taken in, less the members taken
 * out. With nothing taken in, every member not taken out belongs to it.
 */
public class DimensionScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final Set<String> included = new HashSet<>(16);
    private final Set<String> excluded = new HashSet<>(16);

    public DimensionScope(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void include(String memberNumber) {
        included.add(memberNumber);
    }

    public void exclude(String memberNumber) {
        excluded.add(memberNumber);
    }

    /** Whether the member with the number belongs to the scope. */
    public boolean contains(String memberNumber) {
        return (included.isEmpty() || included.contains(memberNumber)) && !excluded.contains(memberNumber);
    }
}
