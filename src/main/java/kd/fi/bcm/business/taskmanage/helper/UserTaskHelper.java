package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Task records (bcm_taskrecord) and the user tasks of orgs (bcm_usertask) of the task management.
 */
public class UserTaskHelper {

    /** Task type of the merge tasks ("tasktype" of bcm_taskrecord). */
    public static final String MERGE_TASK = "merge";

    private UserTaskHelper() {
    }

    /** The merge task records of the version, newest first. */
    public static List<TaskRecordModel> getTaskRecordByMerge(long modelId, long scenarioId, long yearId, long periodId) {
        List<TaskRecordModel> records = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskrecord", "id,status,tasktemplate,tasktemplate.number,tasktemplate.name",
                new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                        .and("period", "=", periodId).and("tasktype", "=", MERGE_TASK).toArray(), "id desc")) {
            records.add(new TaskRecordModel(row.getLong("id"), SimpleItem.newOne(row.getLong("tasktemplate"),
                    row.getString("tasktemplate.number"), row.getString("tasktemplate.name")),
                    TaskReocrdStatusEnum.getEnumByCode(row.getString("status"))));
        }
        return records;
    }

    /** The user tasks of the orgs under the task records with the status, with the fields asked for. */
    public static DynamicObjectCollection queryUserTaskList(long modelId, Set<Long> orgIds, Set<Long> taskRecordIds, TaskStatusEnum status, String selectProperties) {
        return QueryServiceHelper.query("bcm_usertask", selectProperties, new QFBuilder("model", "=", modelId)
                .and("member", "in", orgIds).and("taskrecord", "in", taskRecordIds).and("status", "=", status.getCode()).toArray());
    }
}
