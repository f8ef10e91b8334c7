package kd.fi.bcm.common.enums;

/**
 * Measure fields of the cube's fact table.
 */
public enum FacTabFieldDefEnum {

    /** 金额 */
    FIELD_MONEY("FMoney");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
