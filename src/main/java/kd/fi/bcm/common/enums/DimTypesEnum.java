/*
 * Links each of the thirteen preset dimensions to its dimension number, its formula prefix and a
 * translated name. The two static lookups scan the constants in declaration order and compare
 * case-insensitively, so "fy" and "FY" both give YEAR. A value that matches no constant yields
 * null.
 */
package kd.fi.bcm.common.enums;

import kd.fi.bcm.common.PresetConstant;

/**
 * The preset dimensions: the dimension number (as in {@code bcm_dimension.number}), the short number used in
 * formulas ({@code E.Member}, {@code FY.FY2024} ...) and the display name.
 */
public enum DimTypesEnum {

    /**
     * The short numbers are all distinct and some have two letters, so a prefix such as "FY" or
     * "BP" must be matched whole, not by its first letter.
     */
    ENTITY(PresetConstant.ENTITY_DIM, "E", new MultiLangEnumBridge("组织", "DimTypesEnum_0", "fi-bcm-business")),
    ACCOUNT(PresetConstant.ACCOUNT_DIM, "A", new MultiLangEnumBridge("科目", "DimTypesEnum_1", "fi-bcm-business")),
    PERIOD(PresetConstant.PERIOD_DIM, "P", new MultiLangEnumBridge("期间", "DimTypesEnum_2", "fi-bcm-business")),
    YEAR(PresetConstant.FY_DIM, "FY", new MultiLangEnumBridge("财年", "DimTypesEnum_3", "fi-bcm-business")),
    SCENARIO(PresetConstant.SCENE_DIM, "S", new MultiLangEnumBridge("情景", "DimTypesEnum_4", "fi-bcm-business")),
    CURRENCY(PresetConstant.CURRENCY_DIM, "C", new MultiLangEnumBridge("币种", "DimTypesEnum_5", "fi-bcm-business")),
    PROCESS(PresetConstant.PROCESS_DIM, "BP", new MultiLangEnumBridge("过程", "DimTypesEnum_6", "fi-bcm-business")),
    AUDITTRIAL(PresetConstant.AUDITTRIAL_DIM, "AT", new MultiLangEnumBridge("审计线索", "DimTypesEnum_7", "fi-bcm-business")),
    CHANGETYPE(PresetConstant.CHANGETYPE_DIM, "CT", new MultiLangEnumBridge("变动类型", "DimTypesEnum_8", "fi-bcm-business")),
    INTERCOMPANY(PresetConstant.INTERNALCOMPANY_DIM, "IC", new MultiLangEnumBridge("往来组织", "DimTypesEnum_9", "fi-bcm-business")),
    MYCOMPANY(PresetConstant.MYCOMPANY_DIM, "MC", new MultiLangEnumBridge("我方组织", "DimTypesEnum_10", "fi-bcm-business")),
    DATASORT(PresetConstant.DATASORT_DIM, "DS", new MultiLangEnumBridge("数据类型", "DimTypesEnum_11", "fi-bcm-business")),
    MULTIGAAP(PresetConstant.RULE_DIM, "MG", new MultiLangEnumBridge("准则", "DimTypesEnum_12", "fi-bcm-business"));

    private final String number;
    private final String shortNumber;
    private final MultiLangEnumBridge bridge;

    DimTypesEnum(String number, String shortNumber, MultiLangEnumBridge bridge) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * This is the prefix written before a member number in formulas, e.g. "FY" in FY.FY2024.
     */
    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The dimension whose number is given (case ignored), or null. */
    public static DimTypesEnum getDimTypesEnumByNumber(String number) {
        // equalsIgnoreCase returns false for a null argument, so a null number scans every
        // constant and returns null instead of throwing.
        for (DimTypesEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /** The dimension whose short number is given (case ignored), or null for a user-defined one. */
    public static DimTypesEnum getDimTypesEnumByShowNumber(String shortNumber) {
        // For "bp" the loop reaches PROCESS, the seventh constant, and returns it. For a prefix
        // such as "X" every comparison fails and the result is null.
        for (DimTypesEnum e : values()) {
            if (e.shortNumber.equalsIgnoreCase(shortNumber)) {
                return e;
            }
        }
        return null;
    }
}
