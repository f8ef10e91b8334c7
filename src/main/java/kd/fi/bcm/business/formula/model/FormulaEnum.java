/*
 * Maps the short codes of built-in formula functions to localized display names through getCode
 * and getText. Codes are compared as case-sensitive strings, and ExcRate's code is the lower-case
 * "excrate".
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum FormulaEnum {
    V("V",new MultiLangEnumBridge("V公式","FormulaEnum_1","fi-bcm-business")),
    Inv("Inv",new MultiLangEnumBridge("","FormulaEnum_0","fi-bcm-business")),
    /**
     * Esp passes the same resource key as V, "FormulaEnum_1", so both load their text from that
     * one key.
     */
    Esp("Esp",new MultiLangEnumBridge("","FormulaEnum_1","fi-bcm-business")),
    Bn("Bn",new MultiLangEnumBridge("平衡数","FormulaEnum_2","fi-bcm-business")),
    P("P",new MultiLangEnumBridge("分段函数","FormulaEnum_3","fi-bcm-business")),
    Gev("Gev",new MultiLangEnumBridge("拓展维成员","FormulaEnum_4","fi-bcm-business")),
    Lyv("Lyv",new MultiLangEnumBridge("上年期末数","FormulaEnum_5","fi-bcm-business")),
    Dvb("Dvb",new MultiLangEnumBridge("按占比分配","FormulaEnum_6","fi-bcm-business")),
    Pn("Pn",new MultiLangEnumBridge("期数","FormulaEnum_7","fi-bcm-business")),
    Mf("Mf",new MultiLangEnumBridge("差额项填充","FormulaEnum_8","fi-bcm-business")),
    Desp("Desp",new MultiLangEnumBridge("动态股比","FormulaEnum_9","fi-bcm-business")),
    Getinvper("Getinvper",new MultiLangEnumBridge("股比","FormulaEnum_10","fi-bcm-business")),
    Getinvact("Getinvact",new MultiLangEnumBridge("投资金额","FormulaEnum_11","fi-bcm-business")),
    /**
     * The code is lower case, unlike the constant name, so matching on "ExcRate" will not find it.
     */
    ExcRate("excrate",new MultiLangEnumBridge("汇率","FormulaEnum_12","fi-bcm-business")),
    GetjlEntry("GetjlEntry",new MultiLangEnumBridge("分录数","FormulaEnum_13","fi-bcm-business")),
    /**
     * The trailing comma before this semicolon is legal Java, so new constants can be appended
     * without touching the previous line.
     */
    ;

    private final String code;

    private final MultiLangEnumBridge bridge;

    FormulaEnum(String code,MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }
    public String getCode() {
        return code;
    }
    /**
     * The localized string is loaded on each call rather than cached in the enum.
     */
    public String getText() {
        return bridge.loadKDString();
    }
}
