/*
 * Translates in both directions between the one-letter report status codes written in business
 * rule functions and ReportStatusEnum values, by scanning the constants.
 */
package kd.fi.bcm.common.enums.rule;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 业务规则函数中的报表编制状态编码：U（未编制）、I（编制中）、C（编制完成）、S（已上报），
 * 及其对应的报表状态。
 */
public enum BizRuleReportStatusEnum {
    U("U", ReportStatusEnum.UNWEAVE),
    I("I", ReportStatusEnum.WEAVING),
    C("C", ReportStatusEnum.COMPLETE),
    S("S", ReportStatusEnum.COMMIT);

    private final String status;
    private final ReportStatusEnum reportStatus;

    BizRuleReportStatusEnum(String status, ReportStatusEnum reportStatus) {
        this.status = status;
        this.reportStatus = reportStatus;
    }

    public String getStatus() {
        return status;
    }

    /**
     * 全部状态编码。
     */
    public static List<String> getAllStatus() {
        // Returns a new list in declaration order: U, I, C, S.
        List<String> statuses = new ArrayList<>(values().length);
        for (BizRuleReportStatusEnum value : values()) {
            statuses.add(value.status);
        }
        return statuses;
    }

    /**
     * 状态编码对应的报表状态，编码未知时返回 null。
     */
    public static ReportStatusEnum getReportStatus(String status) {
        for (BizRuleReportStatusEnum value : values()) {
            // The comparison is exact and case-sensitive, so a lower-case i or a null code returns
            // null.
            if (value.status.equals(status)) {
                return value.reportStatus;
            }
        }
        return null;
    }

    /**
     * 报表状态对应的状态编码；驳回的报表视为编制中（I），无对应编码时返回 null。
     */
    public static String transReportStatus(ReportStatusEnum reportStatus) {
        // BACK is not the status of any constant, so it is mapped here first; without this check
        // it would fall through the loop to null.
        if (reportStatus == ReportStatusEnum.BACK) {
            return I.status;
        }
        for (BizRuleReportStatusEnum value : values()) {
            // Enum identity is compared, so a null status also yields null; e.g. COMPLETE gives C.
            if (value.reportStatus == reportStatus) {
                return value.status;
            }
        }
        return null;
    }
}
