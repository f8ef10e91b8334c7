package kd.fi.bcm.business.upgrade;

/**
 * Execution status of an upgrade step, as stored in bcm_upgradestatus.status.
 */
public enum ExcuteEnum {

    /** 执行成功 */
    SUCESS("1"),
    /** 执行失败 */
    FAIL("2");

    private final String code;

    ExcuteEnum(String code) {
        this.code = code;
    }

    /** The code held in the database. */
    public String getCode() {
        return code;
    }
}
