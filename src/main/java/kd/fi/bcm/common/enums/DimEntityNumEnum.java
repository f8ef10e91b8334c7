package kd.fi.bcm.common.enums;

import kd.fi.bcm.common.PresetConstant;

/**
 * The member-tree entity of each preset dimension ({@code bcm_dimension.membermodel}). Dimensions a user adds
 * keep their members in {@code bcm_userdefinedmembertree}; extension fields live in {@code bcm_structofextend}.
 */
public enum DimEntityNumEnum {

    ENTITY(PresetConstant.ENTITY_DIM, "bcm_entitymembertree"),
    ACCOUNT(PresetConstant.ACCOUNT_DIM, "bcm_accountmembertree"),
    PERIOD(PresetConstant.PERIOD_DIM, "bcm_periodmembertree"),
    YEAR(PresetConstant.FY_DIM, "bcm_fymembertree"),
    SCENARIO(PresetConstant.SCENE_DIM, "bcm_scenemembertree"),
    CURRENCY(PresetConstant.CURRENCY_DIM, "bcm_currencymembertree"),
    PROCESS(PresetConstant.PROCESS_DIM, "bcm_processmembertree"),
    AUDITTRIAL(PresetConstant.AUDITTRIAL_DIM, "bcm_audittrialmembertree"),
    CHANGETYPE(PresetConstant.CHANGETYPE_DIM, "bcm_changetypemembertree"),
    INTERCOMPANY(PresetConstant.INTERNALCOMPANY_DIM, "bcm_icmembertree"),
    MYCOMPANY(PresetConstant.MYCOMPANY_DIM, "bcm_mycompanymembertree"),
    DATASORT(PresetConstant.DATASORT_DIM, "bcm_datasortmembertree"),
    MULTIGAAP(PresetConstant.RULE_DIM, "bcm_multigaapmembertree"),
    EXTENDS("Extends", "bcm_structofextend");

    /** The tree entity of the dimensions a user adds. */
    private static final String USER_DEFINED = "bcm_userdefinedmembertree";

    private final String number;
    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /** The member-tree entity of a dimension number (case ignored); a user-defined dimension's otherwise. */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e.entityNum;
            }
        }
        return USER_DEFINED;
    }

    /** The dimension number of a member-tree entity, or null when no preset dimension uses it. */
    public static String getNumberByEntieyNum(String entityNum) {
        for (DimEntityNumEnum e : values()) {
            if (e.entityNum.equalsIgnoreCase(entityNum)) {
                return e.number;
            }
        }
        return null;
    }
}
