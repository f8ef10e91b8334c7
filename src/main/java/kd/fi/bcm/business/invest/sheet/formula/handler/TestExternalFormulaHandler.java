/*
 * Handler named "TESTEXTERNAL" whose dealFormula ignores its context, expression and line, and
 * replaces the formula with one fixed success-message string.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class TestExternalFormulaHandler extends AbstractFormulaHandler {
    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return new StringExpr("Test External Formula Success !");
    }

    @Override
    public String getName() {
        return "TESTEXTERNAL";
    }
}
