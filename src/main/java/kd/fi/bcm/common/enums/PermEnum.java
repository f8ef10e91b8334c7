package kd.fi.bcm.common.enums;

/**
 * Permission level of a permission class: 2 read only, 3 no permission.
 */
public enum PermEnum {

    /** 只读 */
    READONLY(2),
    /** 无权 */
    NOPERM(3);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
