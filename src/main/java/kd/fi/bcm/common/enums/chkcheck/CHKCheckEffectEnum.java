/*
 * Maps check formula effect codes to constants and back.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽公式的生效方式（勾稽公式的 chkeffecttype 字段）。
 */
public enum CHKCheckEffectEnum {
    /**
     * 批注后视为勾稽通过。
     */
    NoteAndReport("1");

    private final String index;

    CHKCheckEffectEnum(String index) {
        this.index = index;
    }

    /**
     * 按生效方式编码查找，编码未知时返回 null。
     */
    public static CHKCheckEffectEnum getCHKCheckEffectByIndex(String index) {
        for (CHKCheckEffectEnum value : values()) {
            // Only code 1 is known, so any other code, null included, returns null, because the
            // comparison is made on the constant's own code.
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
