package kd.fi.bcm.common.enums;

/**
 * Kind of adjustment processing: a plain adjustment, or the entity-currency report process group
 * ("erpt", the process-type code the merge console passes around).
 */
public enum AdjustTypeEnum {

    /** 调整分录 */
    ADJUST("adjust"),
    /** 本币报表流程组 */
    ERPT("erpt");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
