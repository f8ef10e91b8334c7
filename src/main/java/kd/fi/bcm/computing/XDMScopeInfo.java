package kd.fi.bcm.computing;

/**
 * The range of an extension-model (XDM) rule: the dimension range of {@link ScopeInfo} on the rows of one
 * extension data model.
 */
public class XDMScopeInfo extends ScopeInfo {

    private final String dataModelNumber;

    public XDMScopeInfo(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }

    public String getDataModelNumber() {
        return dataModelNumber;
    }
}
