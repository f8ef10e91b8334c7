package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;

import kd.fi.bcm.common.enums.StageOpTypeEnum;

/**
 * One merge-control status code of an organization (see MergeConstant): "" none, "A" pending,
 * "B" not done (a flow: in process), "C" done (a flow: submitted), "D" archived, "E" failed,
 * "F" updated, "U" not passed, "Z" processing; a flow status comes with the action of its last
 * flow task ({@link StageOpTypeEnum} code: "C" commit, "B" approval, "R" back).
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String status;
    private final String action;

    public Status(String status) {
        this(status, null);
    }

    public Status(String status, String action) {
        this.status = status == null ? "" : status;
        this.action = action == null ? "" : action;
    }

    public String getStatus() {
        return status;
    }

    public String getAction() {
        return action;
    }

    /** No status recorded. */
    public boolean isNone() {
        return status.isEmpty();
    }

    /** Not done yet (a flow: still in process). */
    public boolean isNeeded() {
        return "B".equals(status);
    }

    public boolean isSuccess() {
        return "C".equals(status);
    }

    public boolean isArchive() {
        return "D".equals(status);
    }

    /** A flow that was submitted. */
    public boolean isFlowSubmit() {
        return "C".equals(status);
    }

    /** A flow no longer in process: submitted or archived. */
    public boolean isSubmit() {
        return "C".equals(status) || "D".equals(status);
    }

    /** A flow that was submitted, or approved at a step before the commit. */
    public boolean isSubmitOrApproval() {
        return isFlowSubmit() || StageOpTypeEnum.APPR.getCode().equals(action);
    }

    @Override
    public String toString() {
        return action.isEmpty() ? status : status + "/" + action;
    }
}
