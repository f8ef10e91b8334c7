// Stands in for the host platform: a named data scope of a cube (a lock scope or a shield rule), by dimension.
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The members per dimension: {"*"} for every member of the dimension. On create every dimension named is set (a
 * null array as {"*"}); on alter the arrays replace, add or remove members by the command's mode, and a null array
 * leaves the dimension as it stands.
 */
public class DataScopeItem extends MetadataItem {

    private static final long serialVersionUID = 1L;

    /** How an alter changes the members: replaces them, adds to them or removes from them. */
    public enum AlterMode {
        REPLACE, ADD, REMOVE
    }

    private final Map<String, String[]> dimensionMembers = new LinkedHashMap<>();
    private AlterMode alterMode = AlterMode.REPLACE;

    public DataScopeItem(String name) {
        super(name);
    }

    public DataScopeItem(String name, Map<String, String[]> dimensionMembers) {
        super(name);
        if (dimensionMembers != null) {
            this.dimensionMembers.putAll(dimensionMembers);
        }
    }

    public Map<String, String[]> getDimensionMembers() {
        return dimensionMembers;
    }

    public AlterMode getAlterMode() {
        return alterMode;
    }

    public void setAlterMode(AlterMode alterMode) {
        this.alterMode = alterMode;
    }
}
