package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.StringJoiner;

import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * AREA (A1:B3) in paper formulas.
 */
public class AreaFormulaHandler extends AbstractFormulaHandler {

    /**
     * Floats an area with the relations. In a relation's line its relative ends move by the line's offset, like a
     * reference. Elsewhere (totals before or after the relations) an end on the template's float line is taken over
     * all relations, and an end after it moves past the lines inserted for them; the area itself is changed and
     * returned.
     */
    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        AreaExpr area = (AreaExpr) expr;
        ReferenceExpr start = area.getStart();
        ReferenceExpr end = area.getEnd();
        boolean flowRow = ctx.isFlowRow();
        if (ctx.isRefInDataPos(line.getRow(), line.getCol())) {
            for (ReferenceExpr ref : new ReferenceExpr[]{start, end}) {
                if (flowRow && ref.isRowRel()) {
                    ref.setRow(ref.row + line.getOffset());
                    line.setHasRelativeCell(true);
                } else if (!flowRow && ref.isColRel()) {
                    ref.setCol(ref.col + line.getOffset());
                    line.setHasRelativeCell(true);
                }
            }
            return area;
        }
        int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
        int floatLine = (int) ctx.getSheet().getBook().getSheet(0).getUserObject(
                flowRow ? InvPaperSheetIteratorService.START_ROW : InvPaperSheetIteratorService.START_COL) + 1;
        boolean endIsLast = flowRow ? end.row >= start.row : end.col >= start.col;
        ReferenceExpr last = endIsLast ? end : start;
        for (ReferenceExpr ref : new ReferenceExpr[]{start, end}) {
            int index = flowRow ? ref.row : ref.col;
            if (index > floatLine || index == floatLine && ref == last) {
                index += floatCount - 1;
            }
            if (flowRow) {
                ref.setRow(index);
            } else {
                ref.setCol(index);
            }
        }
        return area;
    }

    /**
     * An area as the sum of its cells, each walked as a reference, row by row.
     */
    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        AreaExpr areaExpr = (AreaExpr) expr;
        StringJoiner sj = new StringJoiner("+");
        for (int r = areaExpr.getStart_row(); r <= areaExpr.getEnd_row(); r++) {
            for (int c = areaExpr.getStart_col(); c <= areaExpr.getEnd_col(); c++) {
                Expression expression = walkExpress(ctx, new ReferenceExpr(r, c, true, true), line);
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
