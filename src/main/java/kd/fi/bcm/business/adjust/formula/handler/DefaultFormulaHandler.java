/*
 * Fallback handler for functions without a registered handler: it leaves the function itself
 * alone, walks each argument that is an expression back through the shared walker, and does
 * nothing before calculation.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.List;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 默认公式处理器，只遍历处理函数的参数
 *
 */
public class DefaultFormulaHandler extends AbstractFormulaHandler {


	@Override
	public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
		// The return value is ignored; the base returns expr unchanged.
		super.dealFormula(ctx, expr, line);
		if (expr instanceof FunctionExpr) {
			List<Object> params = ((FunctionExpr) expr).getParameters();
			Object childExpr;
			for (int i = 0; i < params.size(); i++) {
				childExpr = params.get(i);
				// Literal arguments that are not Expression instances are kept as they are.
				if (childExpr instanceof Expression) {
					params.set(i, walkExpress(ctx, (Expression) childExpr, line));
				}
			}
			((FunctionExpr) expr).setParameters(params);
		}
		return expr;
	}

	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
		// DefaultFormulaHandler 默认的公式，此处不做处理
	}

	@Override
	public String getName() {
		return "Default";
	}

}
