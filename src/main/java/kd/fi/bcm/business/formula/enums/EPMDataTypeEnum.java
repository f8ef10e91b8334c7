/*
 * Lists the data object kinds handled by EPM data management. Each kind pairs a localized name
 * with a type label such as "Table" and a numeric code from "1" to "4". getByValue turns a stored
 * code back into a constant.
 */
package kd.fi.bcm.business.formula.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @Description 云表数据管理数据类型枚举
 */
public enum EPMDataTypeEnum {
    TABLE(new MultiLangEnumBridge("数据表", "EPMDataTypeEnum_0", "fi-bcm-business"), "Table", "1"),
    ENTITY(new MultiLangEnumBridge("实体", "EPMDataTypeEnum_1", "fi-bcm-business"), "Entity", "2"),
    SQL(new MultiLangEnumBridge("视图", "EPMDataTypeEnum_2", "fi-bcm-business"), "Query", "3"),
    STRUCT(new MultiLangEnumBridge("数据结构", "EPMDataTypeEnum_3", "fi-bcm-business"), "Struct", "4");

    private final String type;
    private final MultiLangEnumBridge bridge;
    /**
     * This numeric code is what getByValue matches on, not the type label.
     */
    private final String value;

    EPMDataTypeEnum(MultiLangEnumBridge bridge, String type, String value) {
        this.type = type;
        this.bridge = bridge;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getName() {
        return getBridge().loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown or null code falls back to TABLE rather than null, so both "9" and "1" yield
     * TABLE and a caller cannot tell a miss from a real table.
     */
    public static EPMDataTypeEnum getByValue(String value) {
        for (EPMDataTypeEnum typeEnum : EPMDataTypeEnum.values()) {
            if (typeEnum.getValue().equals(value)) {
                return typeEnum;
            }
        }
        return EPMDataTypeEnum.TABLE;
    }
}
