package kd.fi.bcm.common.enums;

/**
 * Permission range of a data-query analytics scheme ("permrange").
 */
public enum CslSchemeScopeEnum {

    /** 仅本人 */
    ONESELF("1");

    private final String value;

    CslSchemeScopeEnum(String value) {
        this.value = value;
    }

    /**
     * True when the range code means the scheme is visible to its creator only.
     */
    public static boolean isOneSelfScope(String value) {
        return ONESELF.value.equals(value);
    }
}
