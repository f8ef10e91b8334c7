/*
 * Calculator over VDataFormula lists whose setup and calculation hooks both take no action.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

public class VSDataCalculate extends AbstractCalculate<VDataFormula> {
    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<VDataFormula> formulas) {
    }
}
