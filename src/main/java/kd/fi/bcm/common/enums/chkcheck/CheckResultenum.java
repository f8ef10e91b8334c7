package kd.fi.bcm.common.enums.chkcheck;

/**
 * 一次勾稽检查的结果。
 */
public enum CheckResultenum {
    /**
     * 全部勾稽公式检查通过。
     */
    PASS,
    /**
     * 存在检查不通过的勾稽公式。
     */
    UNPASS
}
