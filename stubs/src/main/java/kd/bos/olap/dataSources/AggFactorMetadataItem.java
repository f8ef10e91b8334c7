// Stands in for the host platform: one child of a parent member and the factor it adds to the parent with.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {

    private static final long serialVersionUID = 1L;

    private final double factor;

    /** The child member's number and its factor (1 adds, -1 subtracts, 0 ignores). */
    public AggFactorMetadataItem(String name, double factor) {
        super(name);
        this.factor = factor;
    }

    public double getFactor() {
        return factor;
    }
}
