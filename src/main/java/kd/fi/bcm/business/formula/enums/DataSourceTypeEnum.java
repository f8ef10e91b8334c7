/*
 * Enumerates the data sources a formula can read from. Each constant carries a localized display
 * name, a type code from "1" to "5", a form ID and a short mark string. getByType maps a stored
 * type code back to its constant by exact string match.
 */
package kd.fi.bcm.business.formula.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @Description 数据类型
 */
public enum DataSourceTypeEnum {
    //合并
    MERGE_MODEL(new MultiLangEnumBridge("合并体系", "DataSourceTypeEnum_0", "fi-bcm-business"), "1","bcm_model","bcmmodel"),
    //财务
    RPT_MODEL(new MultiLangEnumBridge("财务体系", "DataSourceTypeEnum_1", "fi-bcm-business"), "2","bcm_model","rptmodel"),
    //预算
    EB_MODEL(new MultiLangEnumBridge("预算体系", "DataSourceTypeEnum_2", "fi-bcm-business"), "3","epm_model","ebmodel"),
    //集成对象
    ISC_METADATA(new MultiLangEnumBridge("集成对象", "DataSourceTypeEnum_3", "fi-bcm-business"), "4","isc_metadata_schema","iscmetadata"),

    EPM_DATAMANAGE(new MultiLangEnumBridge("EPM数据管理", "DataSourceTypeEnum_4", "fi-bcm-business"), "5","epdm_dm","epmmodel");
    private final String type;
    private final MultiLangEnumBridge bridge;

    private final String formId;//表单ID

    private final String mark;

    /**
     * The arguments arrive as bridge, type, formId, mark, which is not the order the fields are
     * declared in, so new constants must follow this argument order.
     */
    DataSourceTypeEnum(MultiLangEnumBridge bridge ,String type, String formId,String mark) {
        this.type = type;
        this.bridge = bridge;
        this.formId= formId;
        this.mark= mark;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getFormId() {
        return formId;
    }
    public String getName() {
        return getBridge().loadKDString();
    }

    public String getMark() {
        return mark;
    }

    /**
     * Returns null when no code matches, including for a null argument, so callers must check the
     * result; for example "3" yields EB_MODEL and "6" yields null.
     */
    public static DataSourceTypeEnum getByType(String type) {
        for (DataSourceTypeEnum value : DataSourceTypeEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }
}
