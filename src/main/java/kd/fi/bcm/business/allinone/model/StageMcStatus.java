/*
 * Carries the merge-control state of one lock stage for an org. For both the ec and pc sides it
 * holds a flow task id, an action, a flow status and a check status. It also holds a flag set when
 * any conversion control of the stage is submitted or in approval. MergeData creates instances
 * with the one-argument constructor and fills them through setters; the nine-argument constructor
 * builds the shared default.
 */
package kd.fi.bcm.business.allinone.model;

public class StageMcStatus {
    long stageId;

    String stageNumber;
    /**
     * 合并calculate阶段流程id
     */
    long ecFlowTaskId;
    String ecAction;
    /**
     * 合并计算流程状态
     */
    String ecFlowStatus;

    /**
     * 财务检查status
     */
    String chkStatus;

    /**
     * 管报convert阶段流程id
     */
    long pcFlowTaskId;
    String pcAction;
    /**
     * 管报计算流程状态
     */
    String pcFlowStatus;
    /**
     * 管报检查status
     */
    String pcChkStatus;


    /**
     * This flag is false until MergeData sets it, which happens only when conversion data exists
     * for the org.
     */
    boolean isExistOneConvertSubmit;


    /**
     * Stage and task ids are 0, actions are "", and flow and check codes are "B"; stageNumber
     * stays null and the flag false. It is one instance shared by every reader, so its setters
     * change it for all of them.
     */
    public final static StageMcStatus DefaultStageMcStatus = new StageMcStatus(0, 0, "", "B", "B", 0, "", "B", "B");

    /**
     * Strings stay null, task ids 0 and the flag false until setters run, so getFlow on a stage
     * with only pc controls wraps null ec values.
     */
    public StageMcStatus(long stageId) {
        this.stageId = stageId;
    }

    /**
     * Parameters follow the field order: stage id, then the four ec values (task id, action, flow,
     * check), then the four pc values in the same pattern.
     */
    public StageMcStatus(long stageId, long ecFlowTaskId, String ecAction, String ecFlowStatus, String chkStatus,
                         long pcFlowTaskId, String pcAction, String pcFlowStatus, String pcChkStatus) {
        this.stageId = stageId;
        this.ecFlowTaskId = ecFlowTaskId;
        this.ecAction = ecAction;
        this.ecFlowStatus = ecFlowStatus;
        this.chkStatus = chkStatus;
        this.pcFlowTaskId = pcFlowTaskId;
        this.pcAction = pcAction;
        this.pcFlowStatus = pcFlowStatus;
        this.pcChkStatus = pcChkStatus;
    }

    @Override
    public String toString() {
        // The text omits stageNumber, both actions and the conversion flag.
        return "StageMcStatus{" +
                "stageId='" + stageId + '\'' +
                ", ecFlowTaskId='" + ecFlowTaskId + '\'' +
                ", ecFlowStatus='" + ecFlowStatus + '\'' +
                ", chkStatus='" + chkStatus + '\'' +
                ", pcFlowTaskId='" + pcFlowTaskId + '\'' +
                ", pcFlowStatus='" + pcFlowStatus + '\'' +
                ", pcChkStatus='" + pcChkStatus + '\'' +
                '}';
    }

    /**
     * This mirrors McStatus.getFlow by pairing this stage's ec flow status with its action.
     */
    public Status getFlow() {
        return new Status(ecFlowStatus, ecAction);
    }

    /**
     * Pairs the pc flow status with the pc action. Both are null when the stage had no pc control.
     */
    public Status getPcFlow() {
        return new Status(pcFlowStatus, pcAction);
    }

    public long getStageId() {
        return stageId;
    }

    public String getStageNumber() {
        return stageNumber;
    }

    public void setStageNumber(String stageNumber) {
        this.stageNumber = stageNumber;
    }

    public long getEcFlowTaskId() {
        return ecFlowTaskId;
    }

    public void setEcFlowTaskId(long ecFlowTaskId) {
        this.ecFlowTaskId = ecFlowTaskId;
    }

    public String getEcAction() {
        return ecAction;
    }

    public void setEcAction(String ecAction) {
        this.ecAction = ecAction;
    }

    public String getEcFlowStatus() {
        return ecFlowStatus;
    }

    public void setEcFlowStatus(String ecFlowStatus) {
        this.ecFlowStatus = ecFlowStatus;
    }

    public String getChkStatus() {
        return chkStatus;
    }

    public void setChkStatus(String chkStatus) {
        this.chkStatus = chkStatus;
    }

    public long getPcFlowTaskId() {
        return pcFlowTaskId;
    }

    public void setPcFlowTaskId(long pcFlowTaskId) {
        this.pcFlowTaskId = pcFlowTaskId;
    }

    public String getPcAction() {
        return pcAction;
    }

    public void setPcAction(String pcAction) {
        this.pcAction = pcAction;
    }

    public String getPcFlowStatus() {
        return pcFlowStatus;
    }

    public void setPcFlowStatus(String pcFlowStatus) {
        this.pcFlowStatus = pcFlowStatus;
    }


    public void setPcChkStatus(String pcChkStatus) {
        this.pcChkStatus = pcChkStatus;
    }


    public boolean isExistOneConvertSubmit() {
        return isExistOneConvertSubmit;
    }

    /**
     * Only buildStageMergeStatus calls this, and only when some stage-grouped conversion data
     * exists.
     */
    public void setExistOneConvertSubmit(boolean existOneConvertSubmit) {
        isExistOneConvertSubmit = existOneConvertSubmit;
    }
}
