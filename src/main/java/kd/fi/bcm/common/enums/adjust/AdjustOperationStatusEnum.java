/*
 * Holds the status string written on an adjustment operation record; the only constant marks that
 * data is being recomputed.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整分录操作记录的执行状态。
 */
public enum AdjustOperationStatusEnum {
    /**
     * 正在重算数据。
     */
    RECOMPUTEDATASTATUS("recomputedata");

    private final String status;

    AdjustOperationStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
