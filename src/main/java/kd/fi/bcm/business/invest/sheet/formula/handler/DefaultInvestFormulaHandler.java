/*
 * Default handler, named default, that walks each expression argument of a function call in place
 * and returns any other expression unchanged.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * @Description (插件, 默认的处理器 。)
 */
public class DefaultInvestFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return dealFormula(ctx, expr, line, false);
    }

    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return dealFormula(ctx, expr, line, true);
    }

    /**
     * Both interface entry points land here, and isFloatWalk picks the float walk. Non-Expression
     * parameters such as literals stay as they are. The same expr instance is returned, so callers
     * see the changes on the object they passed.
     */
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        if (expr instanceof FunctionExpr) {
            List<Object> params = ((FunctionExpr) expr).getParameters();
            for (int i = 0; i < params.size(); i++) {
                Object childExpr = params.get(i);
                if (childExpr instanceof Expression) {
                    params.set(i, walkExpress(ctx, (Expression) childExpr, line, isFloatWalk));
                }
            }
            ((FunctionExpr) expr).setParameters(params);
        }
        return expr;
    }

    @Override
    public String getName() {
        return "default";
    }
}
