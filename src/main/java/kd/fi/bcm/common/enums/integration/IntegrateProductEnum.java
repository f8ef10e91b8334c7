/*
 * Lists integration products by the number used to find them. Each number is the constant's name
 * without the Product suffix, e.g. JQProduct is JQ.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成产品（bcm_isproduct 的编码），即集成方案的来源或目标系统。
 */
public enum IntegrateProductEnum {
    EASACCProduct("EASACC"),
    EXCELIMPORTProduct("EXCELIMPORT"),
    JQONLINEProduct("JQONLINE"),
    JQProduct("JQ"),
    MIDLIBProduct("MIDLIB"),
    NGProduct("NG"),
    XExtendProduct("XExtend");

    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
