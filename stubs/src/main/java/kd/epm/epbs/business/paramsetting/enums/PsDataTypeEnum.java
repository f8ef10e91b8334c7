// Stands in for the base layer: the data type of a parameter's value.
package kd.epm.epbs.business.paramsetting.enums;

import kd.bos.exception.KDBizException;

/**
 * The data type of a parameter (epbs_preset_param.type). A single-value type keeps one value per model as plain text
 * ("1", "20", "abc"); the others keep a JSON object that their own form builds.
 */
public enum PsDataTypeEnum {
    TEXT(0, true),
    BOOLEAN(1, true),
    INTEGER(2, true),
    COMBO(3, true),
    JSON(4, false);

    private final int index;
    private final boolean singleParam;

    PsDataTypeEnum(int index, boolean singleParam) {
        this.index = index;
        this.singleParam = singleParam;
    }

    public int getIndex() {
        return index;
    }

    /** Whether a value of this type is one plain text rather than a JSON object. */
    public boolean isSingleParam() {
        return singleParam;
    }

    public static PsDataTypeEnum getByIndex(int index) {
        for (PsDataTypeEnum type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        throw new KDBizException("unknown parameter data type " + index);
    }
}
