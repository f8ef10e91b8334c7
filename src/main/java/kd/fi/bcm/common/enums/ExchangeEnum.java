package kd.fi.bcm.common.enums;

/**
 * Rate a conversion applies ("exchange" of a conversion formula, rate type of an extended field).
 */
public enum ExchangeEnum {

    /** 不折算 */
    NONE("0"),
    /** 平均汇率 */
    AVERAGE("1"),
    /** 期末汇率 */
    CLOSING("2");

    private final String index;

    ExchangeEnum(String index) {
        this.index = index;
    }

    /**
     * The rate kind with this code, or null for an unknown code.
     */
    public static ExchangeEnum getExchangeEnumByIndex(String index) {
        for (ExchangeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
