package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Constants of equity papers (entity bcm_invlimsheetentity).
 */
public class InvSheetConstant {

    /** The entity of equity papers. */
    public static final String ENTITY = "bcm_invlimsheetentity";

    private InvSheetConstant() {
    }

    /**
     * The lock key of the equity papers of one org in one model, scenario, year and period: generating and copying
     * papers of the same org take the same lock.
     */
    public static String lockKey(String model, String scenario, String year, String period, String org) {
        return String.join("|", ENTITY, model, scenario, year, period, org);
    }
}
