package kd.fi.bcm.common.enums;

/**
 * Preset members of the currency dimension; the number is the member number.
 */
public enum CurrencyEnum {

    /** 默认币种 */
    DC("DC"),
    /** 本位币 */
    EC("EC"),
    /** 上级币种 */
    PC("PC");

    private final String number;

    CurrencyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
