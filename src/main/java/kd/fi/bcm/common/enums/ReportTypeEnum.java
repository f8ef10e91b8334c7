package kd.fi.bcm.common.enums;

/**
 * Time span of an investment query: everything up to the period, the year so far, or the month.
 */
public enum ReportTypeEnum {

    /** 全部 */
    ALL("ALL"),
    /** 本年 */
    YEAR("YEAR"),
    /** 本月 */
    MONTH("MONTH");

    private final String value;

    ReportTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
