/*
 * Classifies the data types a V formula may target. Each type has a type string, a localized name
 * and a val code, and the val codes reuse the numbers "1" to "5" used as DataSourceTypeEnum type
 * codes. getVDataTypeByType resolves a type string and never returns null.
 */
package kd.fi.bcm.business.formula.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum VDataTypeEnum {
    /**
     * The type string here is "CM_EXT", not the constant name, so lookups must use that spelling.
     * This constant shares val "1" with CM, which means val alone cannot tell the two apart.
     */
    CM_ETX("CM_EXT", new MultiLangEnumBridge("合并拓展维", "VDataTypeEnum_0", "fi-bcm-business"), "1"),
    CM("CM", new MultiLangEnumBridge("合并多维", "VDataTypeEnum_1", "fi-bcm-business"), "1"),
    RPT("RPT", new MultiLangEnumBridge("财务多维", "VDataTypeEnum_2", "fi-bcm-business"), "2"),
    EB("EB", new MultiLangEnumBridge("预算体系", "VDataTypeEnum_3", "fi-bcm-business"), "3"),
    ISC("ISC", new MultiLangEnumBridge("集成对象", "VDataTypeEnum_4", "fi-bcm-business"), "4"),
    /**
     * The type string is "EPDM", so a lookup with "EPM" falls through to the CM default.
     */
    EPM("EPDM", new MultiLangEnumBridge("EPM数据管理", "VDataTypeEnum_5", "fi-bcm-business"), "5");

    private final String type;
    private final MultiLangEnumBridge name;

    private final String val;

    VDataTypeEnum(String type, MultiLangEnumBridge name, String val) {
        this.type = type;
        this.name = name;
        this.val = val;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    /**
     * An unknown or null type string falls back to CM; for example "RPT" yields RPT and "XYZ"
     * yields CM.
     */
    public static VDataTypeEnum getVDataTypeByType(String type) {
        for (VDataTypeEnum v : VDataTypeEnum.values()) {
            if (v.getType().equals(type)) {
                return v;
            }
        }
        return CM;
    }
}
