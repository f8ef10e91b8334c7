package kd.fi.bcm.common.enums;

/**
 * Permission level of a permission class, as its map key: 1 no permission, 2 read only (3 is edit).
 */
public enum PermEnum {

    /** 可写 */
    WRITE(3),
    /** 只读 */
    READONLY(2),
    /** 无权 */
    NOPERM(1);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
