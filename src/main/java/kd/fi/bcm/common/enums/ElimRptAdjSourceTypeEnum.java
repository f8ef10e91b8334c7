package kd.fi.bcm.common.enums;

/**
 * Source category of an adjustment or elimination head ("sourcetype"); an empty value reads as
 * AUTO.
 */
public enum ElimRptAdjSourceTypeEnum {

    /** 自动 */
    AUTO(0),
    /** 手工 */
    MANUAL(1),
    /** 联动 */
    LINK(2),
    /** 共享 */
    SHARE(3),
    /** 冲销 */
    CHARGE(4),
    /** 调整底稿 */
    COMMON_PAPER(5),
    /** 权益底稿 */
    SHEETINV(6);

    private final int value;

    ElimRptAdjSourceTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
