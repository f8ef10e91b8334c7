package kd.fi.bcm.common.enums.invest;

/**
 * 股权公式的变动类型参数。
 */
public enum InvChangeType {
    /**
     * 不区分变动类型。
     */
    None
}
