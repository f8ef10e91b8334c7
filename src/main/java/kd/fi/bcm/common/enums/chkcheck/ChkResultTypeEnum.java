/*
 * Maps a check report's outcome to the int stored in chkresulttype: 0 for fail and 1 for pass.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽报告的检查结果（bcm_chkreport 的 chkresulttype 字段）。
 */
public enum ChkResultTypeEnum {
    /**
     * 不通过。
     */
    UNPASS(0),
    /**
     * 通过。
     */
    PASS(1);

    private final int index;

    ChkResultTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
