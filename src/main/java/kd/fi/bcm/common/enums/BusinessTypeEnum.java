/*
 * Pairs each stored business-type code with the process member number it belongs to and with the
 * default label, description and resource keys, and looks types up by either code. Both lookups
 * scan the constants in declaration order and give null, not an exception, for an unmatched or
 * null input.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Business type of an adjustment or elimination ("bussnesstype"). The name is the stored code, the
 * process number is the process member the type belongs to, and the text and description are the
 * preset labels of configuration CM005.
 */
public enum BusinessTypeEnum {

    /**
     * Every constant's stored code equals its constant name, so searchByName finds the same
     * constant as valueOf for these codes but returns null rather than throwing on an unknown one.
     */
    RPTADJUSTSELFLEVEL("RPTADJUSTSELFLEVEL", "IRpt", "报表调整（本级）", "BusinessTypeEnum_0", "本级报表数据的调整。", "BusinessTypeEnum_1"),
    ADJUSTCROSSLEVEL("ADJUSTCROSSLEVEL", "CS", "跨级调整", "BusinessTypeEnum_2", "跨层级的调整。", "BusinessTypeEnum_3"),
    ADJUSTSELFLEVEL("ADJUSTSELFLEVEL", "DADJ", "本级调整", "BusinessTypeEnum_4", "本级组织的调整。", "BusinessTypeEnum_5"),
    OFFSETSELFLEVEL("OFFSETSELFLEVEL", "DEJE", "本级抵销", "BusinessTypeEnum_6", "本级组织的抵销。", "BusinessTypeEnum_7"),
    ADJUSTSUBLEVEL("ADJUSTSUBLEVEL", "ADJ", "调整（下级合并）", "BusinessTypeEnum_8", "对下级合并数的调整。", "BusinessTypeEnum_9"),
    ADJUSTOFFSETLEVEL("ADJUSTOFFSETLEVEL", "EJE", "抵销（下级合并）", "BusinessTypeEnum_10", "对下级合并数的抵销。", "BusinessTypeEnum_11"),
    OFFSETEICA("OFFSETEICA", "EICA", "往来抵销", "BusinessTypeEnum_12", "内部往来的抵销。", "BusinessTypeEnum_13"),
    OFFSETEIT("OFFSETEIT", "EIT", "交易抵销", "BusinessTypeEnum_14", "内部交易的抵销。", "BusinessTypeEnum_15"),
    OFFSETEOE("OFFSETEOE", "EOE", "权益抵销", "BusinessTypeEnum_16", "权益投资的抵销。", "BusinessTypeEnum_17"),
    OFFSETECF("OFFSETECF", "ECF", "现金流抵销", "BusinessTypeEnum_18", "内部现金流量的抵销。", "BusinessTypeEnum_19"),
    OFFSETEOther("OFFSETEOther", "EOther", "其他抵销", "BusinessTypeEnum_20", "其他内部事项的抵销。", "BusinessTypeEnum_21"),
    ADJUSTCONTRIBUTIONLEVEL("ADJUSTCONTRIBUTIONLEVEL", "CCADJ", "贡献级调整", "BusinessTypeEnum_22", "贡献层级的调整。", "BusinessTypeEnum_23"),
    ADJUSTLAYERLEVEL("ADJUSTLAYERLEVEL", "CADJ", "层级调整", "BusinessTypeEnum_24", "合并层级的调整。", "BusinessTypeEnum_25"),
    /**
     * Process numbers can differ in case from the codes, and searchByProcessNumber matches
     * exactly: "RAdj" finds RADJ, while "RADJ" finds nothing; "PADJ" finds PADJ because both
     * spellings match.
     */
    RADJ("RADJ", "RAdj", "报表调整", "BusinessTypeEnum_26", "报表币种数据的调整。", "BusinessTypeEnum_27"),
    EADJ("EADJ", "ERAdj", "本币报表调整", "BusinessTypeEnum_28", "本位币报表数据的调整。", "BusinessTypeEnum_29"),
    PADJ("PADJ", "PADJ", "折算调整", "BusinessTypeEnum_30", "折算后数据的调整。", "BusinessTypeEnum_31");

    /**
     * One resource group serves both the label and the description lookups.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-business";

    private final String name;
    private final String processNumber;
    private final String text;
    private final String textKey;
    private final String description;
    private final String descriptionKey;

    BusinessTypeEnum(String name, String processNumber, String text, String textKey, String description, String descriptionKey) {
        this.name = name;
        this.processNumber = processNumber;
        this.text = text;
        this.textKey = textKey;
        this.description = description;
        this.descriptionKey = descriptionKey;
    }

    /** The stored business-type code. */
    public String getName() {
        return name;
    }

    public LocaleString getTextLocale() {
        // Resolved on every call from the default text and its key under SYSTEM_TYPE; the enum
        // stores only these inputs, never a resolved string.
        return ResManager.getLocaleString(text, textKey, SYSTEM_TYPE);
    }

    public LocaleString getDescriptionLocale() {
        return ResManager.getLocaleString(description, descriptionKey, SYSTEM_TYPE);
    }

    /**
     * The business type whose stored code is this name, or null.
     */
    public static BusinessTypeEnum searchByName(String name) {
        // The stored codes are unique, so at most one constant can match and declaration order
        // does not change the result.
        for (BusinessTypeEnum value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The business type of a process member number (case-sensitive), or null when the process has
     * none.
     */
    public static BusinessTypeEnum searchByProcessNumber(String processNumber) {
        // Across the sixteen constants each process number is unique, so a number maps to one
        // business type or none.
        for (BusinessTypeEnum value : values()) {
            if (value.processNumber.equals(processNumber)) {
                return value;
            }
        }
        return null;
    }
}
