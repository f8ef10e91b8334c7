package kd.fi.bcm.fel.enums;

/**
 * The kinds of special expression an Inv_SpecExpr formula resolves (its first parameter).
 */
public enum Inv_SpecExprEnum {

    /** The organisation (process member) a V formula reads, by holder / investee sign. */
    SPEC_V_ORG_PROCESS_PARM("VORGPROCESS"),
    /** A currency by holder / investee sign. */
    SPEC_CURRENCY_PARM("CURRENCY"),
    /** The organisation by holder / investee sign. */
    SPEC_ORG_PARM("ORG"),
    /** The dimension members of an adjustment (GETJLENTRY) parameter. */
    SPEC_JL_DIM_PARM("JLDIM");

    private final String type;

    Inv_SpecExprEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The kind of the type (case ignored); null for none. */
    public static Inv_SpecExprEnum searchEnumByType(String type) {
        for (Inv_SpecExprEnum e : values()) {
            if (e.type.equalsIgnoreCase(type)) {
                return e;
            }
        }
        return null;
    }
}
