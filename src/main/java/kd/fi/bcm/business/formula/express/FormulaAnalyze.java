package kd.fi.bcm.business.formula.express;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.spread.formula.expr.IntExpr;

/**
 * Default parameter values of the account-collect formula (ACCT).
 */
public class FormulaAnalyze {

    private FormulaAnalyze() {
    }

    /**
     * The year or period a member number stands for, as the number its digits form: FY2024 gives 2024,
     * M01 gives 1, a plain 2024 itself. A number without digits throws.
     */
    public static IntExpr setFYOrPeriodDefaultValue(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是年度或期间。", "FormulaAnalyze_0",
                    "fi-bcm-business", new Object[0]), number));
        }
        return new IntExpr(Integer.parseInt(digits));
    }

    /** The default book type of account collection: the global parameter "BookTypeDefaultValue". */
    public static String setBookTypeDefaultValue() {
        return ConfigServiceHelper.getStringParamNoModel("BookTypeDefaultValue");
    }
}
