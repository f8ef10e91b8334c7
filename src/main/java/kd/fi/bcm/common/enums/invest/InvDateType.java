package kd.fi.bcm.common.enums.invest;

/**
 * 股权公式的取数日期参数（按名称书写在公式中，不区分大小写）。
 */
public enum InvDateType {
    /**
     * 期初。
     */
    PeriodBegin,
    /**
     * 期末。
     */
    PeriodEnd,
    /**
     * 年初。
     */
    BeginYear,
    /**
     * 不限。
     */
    None
}
