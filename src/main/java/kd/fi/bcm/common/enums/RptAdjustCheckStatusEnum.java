package kd.fi.bcm.common.enums;

/**
 * Check status of an adjustment head ("checkstatus").
 */
public enum RptAdjustCheckStatusEnum {

    /** 未检查 */
    NOTCHECKED("0");

    private final String status;

    RptAdjustCheckStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
