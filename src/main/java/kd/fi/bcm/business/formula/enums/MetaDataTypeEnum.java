/*
 * Distinguishes the two metadata kinds of an integration object, entity and table. Each has a
 * localized name and an upper-case type string, and getByType looks one up by exact,
 * case-sensitive match.
 */
package kd.fi.bcm.business.formula.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @Description 集成对象-元数据类型枚举
 */
public enum MetaDataTypeEnum {
    ENTITY(new MultiLangEnumBridge("实体", "MetaDataTypeEnum_1", "fi-bcm-business"), "ENTITY"),
    TABLE(new MultiLangEnumBridge("数据表", "MetaDataTypeEnum_2", "fi-bcm-business"), "TABLE");


    private final String type;
    private final MultiLangEnumBridge bridge;


    MetaDataTypeEnum(MultiLangEnumBridge bridge, String type) {
        this.type = type;
        this.bridge = bridge;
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

    /**
     * Returns null when nothing matches, so a lower-case "entity" or a null argument both yield
     * null.
     */
    public static MetaDataTypeEnum getByType(String type) {
        for (MetaDataTypeEnum value : MetaDataTypeEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }
}
