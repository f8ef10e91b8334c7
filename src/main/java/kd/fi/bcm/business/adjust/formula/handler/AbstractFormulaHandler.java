/*
 * Base for the adjustment formula handlers: dealFormula returns the expression unchanged, the
 * pre-calculation step defers to the IFormulaHandler default, and walkExpress lets subclasses send
 * sub-expressions back through AdjustFormulaParseHelper's registry.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * 抽象公式处理器
 *
 */
public abstract class AbstractFormulaHandler implements IFormulaHandler<AdjustOperationContext, CalcLine> {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);

	@Override
	public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
		return expr;
	}

	/**
	 * 公式计算前预处理
	 */
	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
		IFormulaHandler.super.dealBeforeCalFormula(_ctx, f, line);
	}

	/**
	 * 遍历表达式，交由各公式处理器处理
	 */
	protected Expression walkExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
		// Goes through the shared registry, so a handler rewriting its arguments can reach any
		// registered handler, including itself for nested calls of the same name.
		return AdjustFormulaParseHelper.walkExpress(ctx, expr, line);
	}

	@Override
	abstract public String getName();

}
