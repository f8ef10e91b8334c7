package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

/**
 * The calculation context of an equity paper: the model (cube), the merge org, year, period and scenario by
 * number and the merge org's currency, which the paper's formulas take when they name none.
 */
public class InvestCalContext extends CalContext {

    private static final long serialVersionUID = 1L;

    public InvestCalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
        super(cubeNumber, org, year, period, scenario, currency);
    }
}
