package kd.fi.bcm.business.chkcheck.model;

import java.util.LinkedHashMap;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * A side of a check formula laid out for the check report: the expression with each factor (V call) written
 * #{Dn}, and the value of each factor by its name. The report of a judgement or X formula keeps only the side's whole
 * result, so a factor's value is known only when the side is that one factor; otherwise it is empty and the whole
 * result is shown for it.
 */
public class ChkResultMapFormulaModel extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    private final String formulaExpression;

    public ChkResultMapFormulaModel(String formula, String result) {
        VTFormula vt = new VTFormula(formula);
        String expression = vt.getPair().p1;
        boolean single = vt.getPair().p2.size() == 1 && expression.trim().equals(vt.getPair().p2.get(0).getUUID());
        for (IFormula f : vt.getPair().p2) {
            put(f.getUUID(), single ? result : "");
        }
        // longer names first, so that D1 does not replace the start of D12
        for (int n = vt.getPair().p2.size(); n >= 1; n--) {
            expression = expression.replaceAll("D" + n + "(?!\\d)", "#{D" + n + "}");
        }
        this.formulaExpression = expression;
    }

    public String getFormulaExpression() {
        return formulaExpression;
    }
}
