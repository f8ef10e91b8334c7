// Stands in for the host platform: a named piecewise expression of a cube member (owner "cube.dimension.member").
package kd.bos.olap.dataSources;

public class PiecewisePairMetadataItem extends MetadataItem {

    private static final long serialVersionUID = 1L;

    public PiecewisePairMetadataItem(String name) {
        super(name);
    }
}
