package kd.fi.bcm.common.enums;

/**
 * Account class of an account member (its "accounttype" code). The code follows the first digit of
 * the chart-of-accounts classes, where 6 is profit and loss.
 */
public enum AccountTypeEnum {

    /** 损益类科目 */
    LOSS("6");

    private final String index;

    AccountTypeEnum(String index) {
        this.index = index;
    }

    /**
     * The account class with this code, or null for an unknown or empty code.
     */
    public static AccountTypeEnum getEnum(String index) {
        for (AccountTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
