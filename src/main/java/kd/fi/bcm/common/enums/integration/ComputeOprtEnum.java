/*
 * Gives the sign, + or -, applied when amounts are combined in data source tracing.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 数据来源追踪中金额合并的运算符。
 */
public enum ComputeOprtEnum {
    PLUS("+"),
    SUBTRACT("-");

    private final String symbol;

    ComputeOprtEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
