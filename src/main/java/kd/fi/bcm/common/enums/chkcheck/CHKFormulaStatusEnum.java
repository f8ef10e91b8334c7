/*
 * Gives the status code a check formula setting carries when it is enabled; only that value, 1, is
 * defined here.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽公式设置的状态（bcm_chkformulasetting 的 status 字段）。
 */
public enum CHKFormulaStatusEnum {
    /**
     * 启用。
     */
    enable("1");

    private final String index;

    CHKFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
