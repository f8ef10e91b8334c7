/*
 * Maps each kind of adjustment entry row to the integer stored in entryrowtype; only the
 * rate-difference row has a code.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整分录行类型（分录行的 entryrowtype 字段）。普通分录行不填行类型。
 */
public enum AdjustEntryRowTypeEnum {
    /**
     * 折算汇率差额行。
     */
    RATE_DIFF(1);

    private final Integer value;

    AdjustEntryRowTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
