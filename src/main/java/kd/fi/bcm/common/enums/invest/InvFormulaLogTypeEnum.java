/*
 * Tags an equity formula calculation log with its source: code 1 for sheet formulas and 2 for
 * investment elimination template formulas.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 股权公式计算日志的来源类型。
 */
public enum InvFormulaLogTypeEnum {
    /**
     * 股权底稿公式。
     */
    InvSheetFormulaLog("1"),
    /**
     * 投资抵销模板公式。
     */
    InvTemplateFormulaLog("2");

    private final String logType;

    InvFormulaLogTypeEnum(String logType) {
        this.logType = logType;
    }

    public String getLogType() {
        return logType;
    }
}
