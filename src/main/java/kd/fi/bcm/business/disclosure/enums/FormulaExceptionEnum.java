/*
 * Pairs each formula error case with a stable code and a multilingual message, and getName
 * resolves that message through its bridge. Several messages contain a %s placeholder that the
 * caller has to fill in.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum FormulaExceptionEnum {

    FORMULA_FORMAT_ERROR("formula_format_error", new MultiLangEnumBridge("公式格式有误。", "FormulaExceptionEnum_1", "fi-bcm-business")),
    DC_EC_NOBPORG("dc_ec_nobporg", new MultiLangEnumBridge("币种为DC,EC时不能缺失组织和过程。", "FormulaExceptionEnum_2", "fi-bcm-business")),
    DIM_NO_DEFAULT_MEMBER("dim_no_default_member", new MultiLangEnumBridge("维度简码为“%s”的维度没有设置默认值，该维度不支持填写$cur。", "FormulaExceptionEnum_3", "fi-bcm-business")),
    MODEL_NO_ENTITYR("model_no_entityr", new MultiLangEnumBridge("目标体系没有编码为%s的组织。", "FormulaExceptionEnum_4", "fi-bcm-business")),
    FORMULA_EXPRESSION_ERROR("formula_expression_error", new MultiLangEnumBridge("数据集维度组合“%s”设置有误，请检查。", "FormulaExceptionEnum_5", "fi-bcm-business")),
    MEASURE_NOT_NUMBER("measure_not_number", new MultiLangEnumBridge("该度量值不是数据，不能分组：%s", "FormulaExceptionEnum_6", "fi-bcm-business"));

    private final String code;
    private final MultiLangEnumBridge bridge;


    FormulaExceptionEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The text is resolved through loadKDString on each call rather than held in a field.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }
}
