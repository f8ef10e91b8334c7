/*
 * Maps the stored data-type codes "0" to "6" to constants with translated names. Lookups compare
 * codes with equals, so a code must match exactly, and a null code finds nothing.
 */
package kd.fi.bcm.common.enums;

/**
 * Data type of an account member or an extended-data field ("datatype").
 */
public enum DataTypeEnum {

    DEFAULT("0", new MultiLangEnumBridge("默认", "DataTypeEnum_0", "fi-bcm-business")),
    CURRENCY("1", new MultiLangEnumBridge("货币", "DataTypeEnum_1", "fi-bcm-business")),
    UNCURRENCY("2", new MultiLangEnumBridge("非货币", "DataTypeEnum_2", "fi-bcm-business")),
    PROPORTION("3", new MultiLangEnumBridge("比例", "DataTypeEnum_3", "fi-bcm-business")),
    TXT("4", new MultiLangEnumBridge("文本", "DataTypeEnum_4", "fi-bcm-business")),
    DATETP("5", new MultiLangEnumBridge("日期", "DataTypeEnum_5", "fi-bcm-business")),
    ENUMTP("6", new MultiLangEnumBridge("枚举", "DataTypeEnum_6", "fi-bcm-business"));

    /**
     * This is public and getOIndex also returns it, so callers may read either. Each constant has
     * its own code, so the lookup can stop at the first match.
     */
    public final String index;
    private final MultiLangEnumBridge bridge;

    DataTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    /**
     * The name is resolved through the bridge on each call, so the text follows the current
     * language.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The data type with this code, or null for an unknown code.
     */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        // This is a linear scan over the seven constants: "4" returns TXT, while "7" or null falls
        // through to null.
        for (DataTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Same lookup as {@link #getDataTypeEnumByIndex(String)}.
     */
    public static DataTypeEnum valueOfBy(String index) {
        return getDataTypeEnumByIndex(index);
    }
}
