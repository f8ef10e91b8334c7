package kd.fi.bcm.business.taskmanage.enums;

/**
 * Status of a task record ("status" of bcm_taskrecord): a task started for a version.
 */
public enum TaskReocrdStatusEnum {

    PROCESSING("1"),
    COMPLETE("2");

    private final String code;

    TaskReocrdStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TaskReocrdStatusEnum getEnumByCode(String code) {
        for (TaskReocrdStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return PROCESSING;
    }
}
