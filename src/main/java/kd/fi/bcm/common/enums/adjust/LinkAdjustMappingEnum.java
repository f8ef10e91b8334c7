/*
 * Maps the source business type of a linked adjustment entry to the string code stored in biztype,
 * from 1 for check records to 3.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 联动生成的调整抵销分录与来源单据的映射业务类型（bcm_linkadjust_mapping 的 biztype 字段）。
 */
public enum LinkAdjustMappingEnum {
    /**
     * 对账记录。
     */
    CHECK_RECORD("1"),
    /**
     * 内部交易调整设置。
     */
    INTER_TRADE_ADJSETTING("2"),
    /**
     * 内部交易拓展数据行。
     */
    INTER_TRADE_EXTDATA("3");

    private final String bizType;

    LinkAdjustMappingEnum(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}
