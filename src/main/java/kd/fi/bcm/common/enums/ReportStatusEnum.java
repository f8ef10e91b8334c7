package kd.fi.bcm.common.enums;

/**
 * Preparation status of a report ("reportstatus" of bcm_reportentity), in order of progress.
 */
public enum ReportStatusEnum {

    /** 未编制 */
    UNWEAVE("A"),
    /** 编制中 */
    WEAVING("B"),
    /** 编制完成 */
    COMPLETE("C"),
    /** 已上报 */
    COMMIT("D"),
    /** 已驳回 */
    BACK("E");

    private final String status;

    ReportStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }

    /**
     * The report status with this code, or null for an unknown code.
     */
    public static ReportStatusEnum getStatusEnumBy(String status) {
        for (ReportStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
