package kd.fi.bcm.common.constant.invest.invlimsheet;

/**
 * Constants of the extended data of equity papers (entity bcm_extenddata_inv).
 */
public class InvExtDataConstant {

    /** The extended-data entity of equity papers. */
    public static final String ENTITY = "bcm_extenddata_inv";

    private static final String[] SELECT_FIELDS = {"id", "account", "merge", "internalcompany", "entity", "org",
            "relationtype", "categorized", "datatype", "numext", "textext", "dateext"};

    private InvExtDataConstant() {
    }

    /**
     * The fields a query of equity extended data reads: key, extended member (account), the merge node, the
     * shareholder (internalcompany), the invested company (entity), the belonging org, the relation type with its
     * category, and the value by data type.
     */
    public static String[] getSelectField() {
        return SELECT_FIELDS.clone();
    }
}
