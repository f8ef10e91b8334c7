/*
 * Maps the two ways the FS argument picks an organization to string codes: 1 for direct parent and
 * 2 for common parent.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * V 公式 FS 参数的组织取数方式。
 */
public enum InvFsfetchType {
    /**
     * 直接上级。
     */
    DIRECT_SUPER("1"),
    /**
     * 同上级（共同上级）。
     */
    COMMON_PARENT("2");

    private final String code;

    InvFsfetchType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
