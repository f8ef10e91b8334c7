package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.Locale;

import kd.fi.bcm.business.formula.express.ExpressParser;

/**
 * Kinds of check formula texts.
 */
public class ChkFormulaServiceHelper {

    private ChkFormulaServiceHelper() {
    }

    /**
     * True for a formula whose result is a judgement (true or false): one that compares (=, <, >, <>, >=, <=) outside
     * texts, or calls AND, OR or NOT.
     */
    public static boolean isJudgeFormula(String formula) {
        String f = formula.toUpperCase(Locale.ENGLISH);
        if (calls(f, "AND") || calls(f, "OR") || calls(f, "NOT")) {
            return true;
        }
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            if (c == '"') {
                i = ExpressParser.endOfText(f, i);
                continue;
            }
            if (c == '=' || c == '<' || c == '>') {
                return true;
            }
            i++;
        }
        return false;
    }

    /** True for a formula that calls X, the function reading an extended data model. */
    public static boolean hasXdmFormula(String formula) {
        return calls(formula.toUpperCase(Locale.ENGLISH), "X");
    }

    /** Whether the upper-case formula calls the function (the name not part of a longer name, outside texts). */
    private static boolean calls(String f, String name) {
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            if (c == '"') {
                i = ExpressParser.endOfText(f, i);
                continue;
            }
            if (f.startsWith(name, i) && (i == 0 || !ExpressParser.isNamePart(f.charAt(i - 1)))) {
                int j = i + name.length();
                while (j < f.length() && Character.isWhitespace(f.charAt(j))) {
                    j++;
                }
                if (j < f.length() && f.charAt(j) == '(') {
                    return true;
                }
            }
            i++;
        }
        return false;
    }
}
