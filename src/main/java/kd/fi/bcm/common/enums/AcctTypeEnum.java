package kd.fi.bcm.common.enums;

/**
 * Account-related formula kinds; the name is the formula name its handler answers to.
 */
public enum AcctTypeEnum {

    /** ACCT 取数公式 */
    ACCT("ACCT");

    public final String name;

    AcctTypeEnum(String name) {
        this.name = name;
    }
}
