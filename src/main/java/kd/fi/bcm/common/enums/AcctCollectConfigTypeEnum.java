package kd.fi.bcm.common.enums;

/**
 * Child options of the collect-calculate configuration CM014; the number is the child parameter key.
 */
public enum AcctCollectConfigTypeEnum {

    /** 失败公式仍按字符串校验继续处理 */
    ISSTRINGCHECK("isstringcheck");

    private final String number;

    AcctCollectConfigTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
