package kd.fi.bcm.common.enums;

/**
 * Member range of a member selection (range value 10, 90, ...). The number is the text form used in
 * formulas ("member.number").
 */
public enum RangeEnum {

    /** 仅成员本身 */
    VALUE_10(10),
    /** 成员及其全部下级 */
    VALUE_90(90);

    private final int value;

    RangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return String.valueOf(value);
    }

    /**
     * The range with this value, or null for an unknown value.
     */
    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum range : values()) {
            if (range.value == value) {
                return range;
            }
        }
        return null;
    }
}
