// Stands in for the host platform: a dimension whose member is the same for every cell of an OLAP command.
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class FixedDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public FixedDimension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The dimension number. */
    public String getName() {
        return name;
    }

    /** The member number. */
    public String getValue() {
        return value;
    }
}
