// Stands in for the host platform: a named data scope of a cube (kind CubeDataScope) that lets in or keeps out members.
package kd.bos.olap.dataSources;

public class BlackWhiteScopeItem extends DataScopeItem {

    private static final long serialVersionUID = 1L;

    public BlackWhiteScopeItem(String name) {
        super(name);
    }
}
