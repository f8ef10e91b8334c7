/*
 * Carries one task record with its fields fixed at construction: id, the task template it was
 * started from (id, number, name), and its status. UserTaskHelper.getTaskRecordByMerge fills it
 * from bcm_taskrecord rows.
 */
package kd.fi.bcm.business.taskmanage.model;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;

/**
 * A task record: a task template started for a version, with its status.
 */
public class TaskRecordModel {

    private final Long id;
    private final SimpleItem taskTemplateModel;
    private final TaskReocrdStatusEnum taskRecordStatus;

    public TaskRecordModel(Long id, SimpleItem taskTemplateModel, TaskReocrdStatusEnum taskRecordStatus) {
        this.id = id;
        this.taskTemplateModel = taskTemplateModel;
        this.taskRecordStatus = taskRecordStatus;
    }

    public Long getId() {
        return id;
    }

    public SimpleItem getTaskTemplateModel() {
        return taskTemplateModel;
    }

    /**
     * When built there, any stored code but "2" reads as PROCESSING.
     */
    public TaskReocrdStatusEnum getTaskRecordStatus() {
        return taskRecordStatus;
    }
}
