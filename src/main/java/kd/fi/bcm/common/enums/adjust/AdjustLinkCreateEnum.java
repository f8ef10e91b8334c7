/*
 * Maps each way an adjustment entry header can be generated to its string code, and looks a code
 * back up with a linear scan.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整抵销分录的联动生成方式（分录头的 linkcreatetype 字段）。
 */
public enum AdjustLinkCreateEnum {
    /**
     * 联动自动生成。
     */
    AUTOCREATEADJUST("1"),
    /**
     * 联动手工生成。
     */
    MANUALCREATEADJUST("2"),
    /**
     * 普通分录，不联动。
     */
    COMMONADJUST("3");

    private final String status;

    AdjustLinkCreateEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * 按生成方式编码查找，编码未知时返回 null。
     */
    public static AdjustLinkCreateEnum searchByStatus(String status) {
        for (AdjustLinkCreateEnum value : values()) {
            // The constant's code is compared with the argument, so a null argument matches
            // nothing and the method returns null rather than throwing.
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
