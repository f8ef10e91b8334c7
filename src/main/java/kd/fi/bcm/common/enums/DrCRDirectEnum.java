package kd.fi.bcm.common.enums;

/**
 * Normal balance direction of an account ("drcrdirect"): "1" debit (debit adds, credit
 * subtracts), as the given SQL reads it, "-1" credit, and "0" none.
 */
public enum DrCRDirectEnum {

    /** 借加贷减 */
    BORROW_PLUS_lOAN_MINUS("1"),
    /** 贷加借减 */
    LOAN_PLUS_BORROW_MINUS("-1"),
    /** 无借贷方向 */
    NONE("0");

    private final String oIndex;

    DrCRDirectEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }

    /**
     * True when the direction code is debit.
     */
    public static boolean isDc(String oIndex) {
        return BORROW_PLUS_lOAN_MINUS.oIndex.equals(oIndex);
    }
}
