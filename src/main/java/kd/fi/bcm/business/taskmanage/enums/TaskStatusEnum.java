package kd.fi.bcm.business.taskmanage.enums;

/**
 * Status of a user task ("status" of bcm_usertask): the part of a task record one org has to do.
 */
public enum TaskStatusEnum {

    PROCESSING("1"),
    COMPLETE("2");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
