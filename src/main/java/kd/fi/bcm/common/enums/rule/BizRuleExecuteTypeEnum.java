package kd.fi.bcm.common.enums.rule;

/**
 * 业务规则的执行范围：只执行某一类业务的规则。
 */
public enum BizRuleExecuteTypeEnum {
    /**
     * 只执行股权（投资）规则。
     */
    EQUITY_ONLY,
    /**
     * 只执行拓展数据折算规则。
     */
    EXTCONV_ONLY,
    /**
     * 只执行内部交易规则。
     */
    INTR_ONLY
}
