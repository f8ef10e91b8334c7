package kd.fi.bcm.common.enums;

/**
 * Execution status of a business rule run, stored in the record's "execstatus".
 */
public enum BRExecStatusEnum {

    /** 执行成功 */
    SUCCESS("1"),
    /** 执行失败 */
    FAILED("2");

    private final String index;

    BRExecStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
