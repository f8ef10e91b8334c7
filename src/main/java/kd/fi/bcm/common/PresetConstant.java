package kd.fi.bcm.common;

/**
 * Numbers of the preset dimensions of a model (the {@code number} of their {@code bcm_dimension} rows, which is
 * also the number of each dimension tree's root member) and the preset tags of the internal company dimension.
 */
public class PresetConstant {

    public static final String ENTITY_DIM = "Entity";
    public static final String ACCOUNT_DIM = "Account";
    public static final String PERIOD_DIM = "Period";
    public static final String FY_DIM = "Year";
    public static final String SCENE_DIM = "Scenario";
    public static final String CURRENCY_DIM = "Currency";
    public static final String PROCESS_DIM = "Process";
    public static final String AUDITTRIAL_DIM = "AuditTrail";
    public static final String CHANGETYPE_DIM = "ChangeType";
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
    public static final String MYCOMPANY_DIM = "MyCompany";
    public static final String DATASORT_DIM = "DataSort";
    /** The multi-GAAP (accounting rule) dimension. */
    public static final String RULE_DIM = "MultiGAAP";

    /** Tags whose members the ICTotal member of the internal company dimension adds up. */
    public static final String[] TAG_IC_TOTAL = {"internal", "external"};
    /** Tags whose members the root InternalCompany member adds up: ICTotal's tags and ICNone. */
    public static final String[] TAG_INTERNAL_COMPANY = {"internal", "external", "ICNone"};

    private PresetConstant() {
    }
}
