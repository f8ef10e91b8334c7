package kd.fi.bcm.business.adjust.operation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The record of a batch operation on adjustment entries: how many items were handled and how many
 * succeeded, the error and warning messages collected on the way, and a status. {@link #update()}
 * writes the record to its progress row ({@code bcm_adjustprogressentity}), created on the first
 * update.
 */
public class AdjRecordLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date beginTime = TimeServiceHelper.now();
    private long progressId;
    private String status;
    private int count;
    private int successCount;
    private final List<String> errorMsgs = Collections.synchronizedList(new ArrayList<>());
    private final List<String> warningMsgs = Collections.synchronizedList(new ArrayList<>());

    /** Counts one more handled item. */
    public synchronized void addCount() {
        count++;
    }

    public synchronized void addSuccessCount() {
        successCount++;
    }

    public synchronized void setSuccessConut(int successCount) {
        this.successCount = successCount;
    }

    public void addErrorMsg(String msg) {
        errorMsgs.add(msg);
    }

    public void addWarningMsg(String msg) {
        warningMsgs.add(msg);
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized int getSuccessCount() {
        return successCount;
    }

    public List<String> getErrorMsgs() {
        return new ArrayList<>(errorMsgs);
    }

    public List<String> getWarningMsgs() {
        return new ArrayList<>(warningMsgs);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Errors and warnings, one a line. */
    public String getMessage() {
        List<String> all = new ArrayList<>(errorMsgs);
        all.addAll(warningMsgs);
        return String.join("\n", all);
    }

    /** Writes the counts, messages and status to the progress row of this record. */
    public synchronized void update() {
        DynamicObject row;
        if (progressId == 0L) {
            row = BusinessDataServiceHelper.newDynamicObject("bcm_adjustprogressentity");
            row.set("begintime", beginTime);
        } else {
            row = BusinessDataServiceHelper.loadSingle(progressId, "bcm_adjustprogressentity");
        }
        row.set("status", status);
        row.set("count", count);
        row.set("successcount", successCount);
        row.set("errormsg", String.join("\n", getErrorMsgs()));
        row.set("warningmsg", String.join("\n", getWarningMsgs()));
        SaveServiceHelper.save(new DynamicObject[]{row});
        progressId = row.getLong("id");
    }
}
