/*
 * Holds one snapshot of merge-control status codes for an org and period. The static lookups turn
 * loosely typed ids into Long through LongUtil.toLong and delegate to MergeStatusHelper.
 * MergeData, in this package, also builds instances through the protected constructor. Each getter
 * wraps a raw code in a new Status object on every call. The two flow getters pair a flow status
 * with its action.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.Collection;
import java.util.Map;

import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.LongUtil;

public class McStatus {
    /**
     * 合并计算流程操作
     */
    String ecAction;
    /**
     * 财务报表计算状态
     */
    String ecStatus;
    /**
     * 管报计算流程操作
     */
    String pcAction;
    /**
     * 管报计算状态
     */
    String pcStatus;
    /***
     * 合并计算流程状态
     */
    String ecFlow;
    /**
     * 管报计算流程状态
     */
    String pcFlow;
    /***
     * 管报转换流程状态
     */
    String convertFlow;
    /**
     * 归档状态
     */
    String archiveStatus;
    /**
     * 合并状态
     */
    String mergeStatus;
    /**
     * 财务检查状态
     */
    String chkStatus;
    /**
     * 管报检查状态
     */
    String pcChkStatus;


    /**
     * All eleven parameters are Strings and their order differs from the field order. A swapped
     * argument compiles silently, so callers must follow this exact sequence, as MergeData does.
     */
    protected McStatus(String mergeStatus, String ecStatus, String pcStatus,
                       String ecAction, String ecFlow, String pcAction, String pcFlow,
                       String convertFlow, String archiveStatus, String chkStatus, String pcChkStatus) {
        this.mergeStatus = mergeStatus;
        this.ecStatus = ecStatus;
        this.pcStatus = pcStatus;
        this.ecAction = ecAction;
        this.ecFlow = ecFlow;
        this.pcAction = pcAction;
        this.pcFlow = pcFlow;
        this.convertFlow = convertFlow;
        this.archiveStatus = archiveStatus;
        this.chkStatus = chkStatus;
        this.pcChkStatus = pcChkStatus;
    }

    /**
     * 获取合并状态
     */
    @SDKMark(description = "")
    public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        // The argument order is reshuffled for the helper. The org id is second here but goes last
        // there, after the period.
        return MergeStatusHelper.getMcStatus(LongUtil.toLong(modelId), LongUtil.toLong(scenarioId), LongUtil.toLong(yearId), LongUtil.toLong(periodId), LongUtil.toLong(orgId));
    }

    public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId, String currencyNumber) {
        // The Long ids are passed without LongUtil conversion, reordered the same way as
        // getMcStatus with the org last, plus the currency number.
        return MergeStatusHelper.getMcStatusByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber);
    }


    /**
     * 获取某一期间多组织合并状态
     */
    public static Map<Long, McStatus> batchGetMcStatus(Object modelId, Collection<Long> orgIds, Object scenarioId, Object yearId, Object periodId) {
        // Only the scalar ids are converted. orgIds is handed over as given, and the result is
        // keyed by Long.
        return MergeStatusHelper.batchGetMcStatus(LongUtil.toLong(modelId), LongUtil.toLong(scenarioId), LongUtil.toLong(yearId), LongUtil.toLong(periodId), orgIds);
    }

    /**
     * 获取合并状态
     */
    public static Map<String, McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> orgIds, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds) {
        // The ids are already Longs and are passed through unconverted. The String keys of the
        // returned map are formed by MergeStatusHelper.
        return MergeStatusHelper.batchGetMcStatus4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
    }

    @Override
    public String toString() {
        // ecAction and pcAction are left out of this text, although getFlow and getPcFlow use
        // them.
        return "McStatus{" +
                "mergeStatus='" + mergeStatus + '\'' +
                ", ecStatus='" + ecStatus + '\'' +
                ", pcStatus='" + pcStatus + '\'' +
                ", ecFlow='" + ecFlow + '\'' +
                ", pcFlow='" + pcFlow + '\'' +
                ", chkStatus='" + chkStatus + '\'' +
                ", pcChkStatus='" + pcChkStatus + '\'' +
                ", convertFlow='" + convertFlow + '\'' +
                ", archiveStatus='" + archiveStatus + '\'' +
                '}';
    }

    public Status getMergeStatus() {
        return new Status(mergeStatus);
    }

    public Status getChkStatus() {
        return new Status(chkStatus);
    }

    public Status getPcChkStatus() {
        return new Status(pcChkStatus);
    }

    /**
     * Built from ecStatus, the calculation code, which MergeData sets to "B" when no ec record
     * exists.
     */
    public Status getCalculate() {
        return new Status(ecStatus);
    }

    /**
     * Built from pcStatus, which MergeData sets to "A" under an Entity parent, or "B" when no pc
     * record exists.
     */
    public Status getConvert() {
        return new Status(pcStatus);
    }

    /**
     * The two-argument Status carries the flow status together with the action that produced it.
     * The single-argument getters have no action.
     */
    public Status getFlow() {
        return new Status(ecFlow, ecAction);
    }

    public Status getPcFlow() {
        return new Status(pcFlow, pcAction);
    }

    public Status getConvertFlow() {
        return new Status(convertFlow);
    }

    public Status getArchive() {
        return new Status(archiveStatus);
    }
}
