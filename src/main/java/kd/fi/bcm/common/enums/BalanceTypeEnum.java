package kd.fi.bcm.common.enums;

/**
 * Balance check of an adjustment or elimination ("balancetype"): debit equals credit, no check, or
 * debit equals credit per organisation.
 */
public enum BalanceTypeEnum {

    /** 借贷平衡 */
    BALANCE(1),
    /** 不平衡 */
    UNBALANCE(2),
    /** 按组织借贷平衡 */
    BALANCEWITHORG(3);

    public final int index;

    BalanceTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The balance type with this code, or null for an unknown code (0 included).
     */
    public static BalanceTypeEnum getEnumByIndex(int index) {
        for (BalanceTypeEnum value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return null;
    }
}
