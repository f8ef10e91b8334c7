package kd.fi.bcm.computing.member;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All field members of an extension model as a rule script sees them, by number.
 */
public class ScriptAllMemberExtDimensionNode {

    private final String dataModelNumber;
    private final Map<String, ScriptMemberExtDimensionNode> members = new LinkedHashMap<>(16);

    public ScriptAllMemberExtDimensionNode(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }

    public String getDataModelNumber() {
        return dataModelNumber;
    }

    public Map<String, ScriptMemberExtDimensionNode> getMembers() {
        return members;
    }
}
