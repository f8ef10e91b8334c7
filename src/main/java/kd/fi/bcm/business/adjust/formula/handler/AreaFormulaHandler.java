/*
 * Expands a rectangular cell area into a sum of its cells: each cell is rewritten through the
 * shared walker, and the resulting texts are joined with plus signs and parsed back into one
 * expression.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.StringJoiner;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * AREA 公式处理器
 *
 */
public class AreaFormulaHandler extends AbstractFormulaHandler {

	/**
	 * 区域型公式解析
	 */
	@Override
	public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
		AreaExpr areaExpr = (AreaExpr) expr;
		ReferenceExpr newRef = new ReferenceExpr();
		StringJoiner sj = new StringJoiner("+");
		for (int r = areaExpr.getStart_row(); r <= areaExpr.getEnd_row(); r++) {
			for (int c = areaExpr.getStart_col(); c <= areaExpr.getEnd_col(); c++) {
				// One reference object is reused for every cell, and its text is taken before the
				// next iteration changes it; an area over rows 1-2 and columns 1-2 yields four
				// terms.
				newRef.setCol(c);
				newRef.setRow(r);
				Expression expression = walkExpress(ctx, newRef, line);
				// 可能取不到明细行，此时跳过
				if (expression != null) {
					sj.add(expression.toString());
				}
			}
		}
		return parseFormula(sj.toString());
	}

	@Override
	public String getName() {
		return "AREA";
	}

}
