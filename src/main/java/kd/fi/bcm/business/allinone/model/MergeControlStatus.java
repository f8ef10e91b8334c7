/*
 * Holds one org's merge-control state: workflow action, flow task id, org merge code, archive
 * code, and per-stage codes keyed both by stage number and by stage id. The predicates read the
 * codes as follows: "C" is submitted, "B" under the APPR action is in approval, and archive "D" is
 * archived. The flow step name and sort are fetched from FlowStepServiceHelper with flowTaskId on
 * every call.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.common.enums.StageOpTypeEnum;

public class MergeControlStatus {
    String action;
    long flowTaskId;
    String orgMergeStatus;

    String archive;
    Map<String, String> stageMergeStatusMapForNumber = new HashMap<>(16);

    Map<Long, String> stageMergeStatusMapForId = new HashMap<>(16);

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getFlowTaskId() {
        return flowTaskId;
    }

    public void setFlowTaskId(long flowTaskId) {
        this.flowTaskId = flowTaskId;
    }

    public String getOrgMergeStatus() {
        return orgMergeStatus;
    }

    public void setOrgMergeStatus(String orgMergeStatus) {
        this.orgMergeStatus = orgMergeStatus;
    }

    public String getArchive() {
        return archive;
    }

    public void setArchive(String archive) {
        this.archive = archive;
    }

    public Map<String, String> getStageMergeStatusMapForNumber() {
        return stageMergeStatusMapForNumber;
    }

    public void setStageMergeStatusMapForNumber(Map<String, String> stageMergeStatusMapForNumber) {
        this.stageMergeStatusMapForNumber = stageMergeStatusMapForNumber;
    }

    public Map<Long, String> getStageMergeStatusMapForId() {
        return stageMergeStatusMapForId;
    }

    public void setStageMergeStatusMapForId(Map<Long, String> stageMergeStatusMapForId) {
        this.stageMergeStatusMapForId = stageMergeStatusMapForId;
    }

    /**
     * This is an instance method, but it ignores this object's fields. It returns a new object
     * with org code "B" and empty stage maps; action and archive stay null and flowTaskId stays 0.
     */
    public MergeControlStatus buildDefault() {
        MergeControlStatus mergeControlStatus = new MergeControlStatus();
        mergeControlStatus.setOrgMergeStatus("B");
        mergeControlStatus.setStageMergeStatusMapForId(new HashMap<>(16));
        mergeControlStatus.setStageMergeStatusMapForNumber(new HashMap<>(16));
        return mergeControlStatus;
    }

    public boolean isApproval() {
        //组织审批中状态
        return StageOpTypeEnum.APPR.getCode().equals(action) && "B".equals(orgMergeStatus);
    }
    public String getFlowStepName(){
        // Nothing is cached: each call queries the helper. flowTaskId is 0 if it was never set.
        return FlowStepServiceHelper.getFlowTaskStatus(flowTaskId);
    }
    public String getFlowStepSort(){
        return FlowStepServiceHelper.getFlowTaskSort(flowTaskId);
    }

    public boolean isSubmit() {
        //组织提交状态
        return "C".equals(orgMergeStatus);
    }

    public boolean isArchive() {
        return "D".equals(archive);
    }

    /**
     * 根据阶段id，判断组织是否提交，以及是否是组织审批
     */
    public boolean isSubmitByStageId(long stageId) {
        // The stage's own "C" counts, but the approval branch checks the org-level status, not the
        // stage's. For example, with an empty stage map, action APPR and orgMergeStatus "B", this
        // returns true for any stageId.
        return "C".equals(stageMergeStatusMapForId.get(stageId)) || (StageOpTypeEnum.APPR.getCode().equals(action) && "B".equals(orgMergeStatus));
    }

    /**
     * 根据阶段number，判断组织是否提交，以及是否是组织审批
     */
    public boolean isSubmitByStageNumber(String stageNumber) {
        // Unlike the id variant, the approval branch uses this stage's own code. An unknown stage
        // number yields null from get, so both branches are false.
        return "C".equals(stageMergeStatusMapForNumber.get(stageNumber)) ||
                (StageOpTypeEnum.APPR.getCode().equals(action) && "B".equals(stageMergeStatusMapForNumber.get(stageNumber)));
    }

    public Map<String, Boolean> queryStageCommitNumber() {
        Map<String, Boolean> stageMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : stageMergeStatusMapForNumber.entrySet()) {
            // Applies the same rule as isSubmitByStageNumber to each stage number, so the result
            // has exactly one entry per key of stageMergeStatusMapForNumber.
            stageMap.put(entry.getKey(), "C".equals(stageMergeStatusMapForNumber.get(entry.getKey())) ||
                    (StageOpTypeEnum.APPR.getCode().equals(action) && "B".equals(entry.getValue())));
        }
        return stageMap;
    }


}
