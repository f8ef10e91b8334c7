/*
 * Holds the stored import mode code for integration schemes; only merge import, with code 1, is
 * defined.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成方案的数据导入方式（bcm_isimportmode 的 importmode 字段）。
 */
public enum ISImpModeEnum {
    /**
     * 合并导入：与已有数据合并，不先清除。
     */
    MERGEIMPORT("1");

    private final String code;

    ISImpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
