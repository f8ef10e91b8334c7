package kd.fi.bcm.common.enums;

/**
 * Rate accounts of a rate organisation; the value is the account member number.
 */
public enum RateEnum {

    /** 平均汇率 */
    AverageRate("AverageRate"),
    /** 期末汇率 */
    ClosingRate("ClosingRate");

    private final String value;

    RateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
