/*
 * Resolves a cell reference inside a formula into the expression it stands for, read from the
 * first sheet of the line's spreadsheet. A referenced formula is parsed and walked recursively
 * from the referenced cell's position. Before that, the reference is registered with the context,
 * and a rejected reference produces a circular-reference message. Plain cells yield their member
 * number, an empty string, a number parsed as an expression, or their text.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class RefFormulaHandler extends AbstractFormulaHandler {

	@Override
	public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
		ReferenceExpr newRef = (ReferenceExpr) expr;
		Sheet sheet = line.getSpreadManager().getBook().getSheet(0);
		Cell refCell = sheet.getCell(newRef.row, newRef.col);
		if (refCell.hasFormula()) {
			// The loop check runs only when the current line has a column. When addExrToRefPosPool
			// refuses the link from this position to the referenced one, the result is the error
			// text instead.
			if (line.getCol() != null
					&& !ctx.addExrToRefPosPool(ExcelUtils.xy2Pos(line.getCol(), line.getRow()),
							ExcelUtils.xy2Pos(newRef.col, newRef.row))) {
				expr = new StringExpr(ResManager.loadKDString("单元格存在循环引用，请检查公式。",
						"RefFormulaHandler_2", "fi-bcm-business", new Object[0]));
			} else {
				// A cloned line moved to the referenced cell becomes the origin for nested
				// references, so the loop check sees the chain of positions.
				CalcLine newSrcLine = line.clone();
				newSrcLine.setCol(newRef.col);
				newSrcLine.setRow(newRef.row);
				expr = walkExpress(ctx, parseFormula(refCell.getFormula()), newSrcLine);
			}
		} else {
			if (refCell.getUserObject().containsKey("membnumber")) {
				expr = new StringExpr((String) refCell.getUserObject("membnumber", ""));
			} else if (refCell.getValue() == null) {
				expr = new StringExpr("");
			} else {
				BigDecimal refBic;
				// Numeric values are parsed from their plain string, for example "1000" rather
				// than "1E+3". Non-numeric values become string expressions.
				if ((refBic = InvestUtils.convertToBigDecimal(refCell.getValue())) == null) {
					expr = new StringExpr(refCell.getValue().toString());
				} else {
					expr = parseFormula(refBic.toPlainString());
				}
			}
		}
		return expr;
	}

	@Override
	public String getName() {
		return "Ref";
	}

}
