package kd.fi.bcm.common.enums;

/**
 * Which years a data-lock plan entry covers, relative to its configured year ("yearscope").
 */
public enum YearScopeEnum {

    /** 仅配置年 */
    CURRENTYEAR("0"),
    /** 所有年 */
    ALLYEAR("1"),
    /** 配置年及以前 */
    BEFOREYEAR("2"),
    /** 配置年及以后 */
    AFTERYEAR("3");

    private final String type;

    YearScopeEnum(String type) {
        this.type = type;
    }

    /**
     * The scope with this code, or null for an unknown code.
     */
    public static YearScopeEnum getEnumByType(String type) {
        for (YearScopeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
