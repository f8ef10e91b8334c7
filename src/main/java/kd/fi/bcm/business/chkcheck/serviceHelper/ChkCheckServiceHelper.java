package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Services of the check area (check formulas and their results).
 */
public class ChkCheckServiceHelper {

    private ChkCheckServiceHelper() {
    }

    /**
     * Puts the formula functions back into an expression that the formula parser took them out of:
     * the parser leaves in the function's place the name the encoder gives its position ("A" for
     * the first, "B" for the second, ...), and each such name is replaced by the function text of
     * that position. For {@code "=A*2+B"} and {@code ["V(x)", "V(y)"]} the result is
     * {@code "=V(x)*2+V(y)"}. Quoted texts, names that are called as functions and names with no
     * function at their position stay as they are.
     *
     * @param formulas the function texts, in the order the parser numbered them
     * @param letterFormula the expression with the encoded names
     */
    public static String fixFormulaIntoLetter(List<String> formulas, String letterFormula) {
        if (letterFormula == null || formulas == null || formulas.isEmpty()) {
            return letterFormula;
        }
        EncoderService encoder = new EncoderService();
        Map<String, String> name2Formula = new HashMap<>(formulas.size());
        for (int i = 0; i < formulas.size(); i++) {
            name2Formula.put(encoder.encode(i), formulas.get(i));
        }
        StringBuilder sb = new StringBuilder(letterFormula.length() + 64);
        int len = letterFormula.length();
        int i = 0;
        while (i < len) {
            char c = letterFormula.charAt(i);
            if (c == '"') {
                int end = ExpressParser.endOfText(letterFormula, i);
                sb.append(letterFormula, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < len && ExpressParser.isNamePart(letterFormula.charAt(j))) {
                    j++;
                }
                String name = letterFormula.substring(i, j);
                int k = j;
                while (k < len && Character.isWhitespace(letterFormula.charAt(k))) {
                    k++;
                }
                boolean called = k < len && letterFormula.charAt(k) == '(';
                String formula = called ? null : name2Formula.get(name);
                sb.append(formula == null ? name : formula);
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
