package kd.fi.bcm.computing.member;

/**
 * A field member of an extension model as a rule script sees it (by number, with its data type).
 */
public class ScriptMemberExtDimensionNode {

    private final String number;
    private final String dataType;

    public ScriptMemberExtDimensionNode(String number, String dataType) {
        this.number = number;
        this.dataType = dataType;
    }

    public String getNumber() {
        return number;
    }

    public String getDataType() {
        return dataType;
    }
}
