package kd.fi.bcm.common.enums;

/**
 * Shape of the lines of one reconciliation group, as the difference processing classifies it.
 */
public enum CheckRecordTypeEnum {

    /** 普通（多借多贷） */
    NORMAL,
    /** 单边数据 */
    SINGLE_DATA,
    /** 同科目借贷 */
    SAME_ACCOUNT_DC,
    /** 金额同号 */
    SAME_AMOUNT_SIGN,
    /** 处理后单边数据 */
    AFTER_SINGLE_DATA,
    /** 多种类型 */
    MULTIPLE_TYPE
}
