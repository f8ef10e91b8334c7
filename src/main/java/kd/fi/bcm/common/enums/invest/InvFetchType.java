package kd.fi.bcm.common.enums.invest;

/**
 * 动态股比的取数类型，名称用作取数结果的键。
 */
public enum InvFetchType {
    /**
     * 确认的期初比例。
     */
    ConfirmBeginScale,
    /**
     * 确认的变动比例。
     */
    ConfirmChangeScale,
    /**
     * 确认的期末比例。
     */
    ConfirmEndScale
}
