package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the tasks on reports (bcm_reporttask) in step with the reports.
 */
public class MyTaskStatusHelper {

    /** Status of a task still to do. */
    public static final String TASK_TODO = "0";

    /**
     * Tasks of the given reports go back to "to do"; when the reports are being deleted the tasks also
     * let go of them.
     */
    public static void synchronizeTaskStatusForPK(Object[] reportIds, boolean isDelete) {
        if (reportIds == null || reportIds.length == 0) {
            return;
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load("bcm_reporttask", "id,status,report",
                new QFilter("report", "in", reportIds).toArray());
        for (DynamicObject task : tasks) {
            task.set("status", TASK_TODO);
            if (isDelete) {
                task.set("report", null);
            }
        }
        SaveServiceHelper.save(tasks);
    }
}
