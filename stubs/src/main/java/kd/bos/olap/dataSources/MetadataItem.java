// Stands in for the host platform: one named piece of cube metadata in a metadata command.
package kd.bos.olap.dataSources;

import java.io.Serializable;

public abstract class MetadataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    protected MetadataItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
