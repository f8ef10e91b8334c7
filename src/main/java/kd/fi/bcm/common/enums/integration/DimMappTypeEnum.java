/*
 * Maps dimension mapping kinds to their stored string codes: 1 for source-to-target and 2 for a
 * target default mapping.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 维度映射类型（bcm_isdimmap 的 mappedtype 字段）。
 */
public enum DimMappTypeEnum {
    /**
     * 源到目标映射。
     */
    SINGLE("1"),
    /**
     * 目标缺省映射。
     */
    TARGET_DEFAULT("2");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
