package kd.fi.bcm.business.chkcheck.util;

import java.util.Locale;

/**
 * Kinds of check formulas.
 */
public class CheckedFormulaUtil {

    private CheckedFormulaUtil() {
    }

    /**
     * True for a formula that calls one of the functions shown in lower case on the check report (ROUND, ABS, LEN),
     * whatever the case it is written in.
     */
    public static boolean isSpecialFormula(String formula) {
        String f = formula.toUpperCase(Locale.ENGLISH);
        return f.contains("ROUND(") || f.contains("ABS(") || f.contains("LEN(");
    }
}
