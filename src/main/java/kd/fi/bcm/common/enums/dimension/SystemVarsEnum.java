package kd.fi.bcm.common.enums.dimension;

/**
 * System variables of the MyCompany dimension: preset members of {@code bcm_mycompanymembertree} that stand for
 * a company found at run time. RELATE_ENTITY is the entity of the row itself; MC_INV_UNIT the investing company
 * and MC_SUB_UNIT the invested company of an investment relation. Their member ids are fixed, so templates can
 * point at them.
 */
public enum SystemVarsEnum {

    RELATE_ENTITY(1000000000000000001L, "RelateEntity"),
    MC_INV_UNIT(1000000000000000002L, "MCInvUnit"),
    MC_SUB_UNIT(1000000000000000003L, "MCSubUnit");

    private final Long id;
    private final String number;

    SystemVarsEnum(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    /** The fixed member id of the variable. */
    public Long getId() {
        return id;
    }

    /** The member number of the variable. */
    public String getNumber() {
        return number;
    }

    /** Whether a member number is one of the variables (exact match). */
    public static boolean isDimVarsByNumber(String number) {
        for (SystemVarsEnum e : values()) {
            if (e.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a member number names one of the variables, case ignored. */
    public static boolean isDimVars(String number) {
        for (SystemVarsEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return true;
            }
        }
        return false;
    }
}
