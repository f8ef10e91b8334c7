/*
 * Rewrites and resolves single-cell references inside investment-sheet formulas. dealFloatFormula
 * moves a reference's row, or its column when the context is not row-flowing, when a formula is
 * laid into a floating area. It uses the line's offset and the "inv_relation_count" user object on
 * the book's first sheet. dealFormula first records the source/target position pair in the
 * context's pool, which detects self-reference. It then either passes the referenced cell's
 * formula through walkExpress, swaps the reference for the cell's value, or substitutes a
 * circular-reference message. getName gives "REF" as the handler key.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSheetDataProvider;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class RefFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // The expression must be a ReferenceExpr; it is changed in place and the same object is
        // returned.
        ReferenceExpr newRef = (ReferenceExpr) expr;
        /**
         * 1、点在大区外，进行arr升级
         * 2、点在大区内，且向前引用，做行列判断升级
         * 3、点在大区内，且径向引用，不需要升级
         */
        if (ctx.isRefInDataPos(line.getRow(), line.getCol())) {
            if (ctx.isFlowRow()) {
                // The shifted index is the reference row plus the line offset, e.g. row 5 with
                // offset 2 gives 7.
                int newRefIndex = newRef.row + line.getOffset();
                if (newRef.isRowRel()) {
                    newRef.setRow(newRefIndex);
                    line.setHasRelativeCell(true);
                }
                // A target past the line's own row is pushed further by floatCount - 1. For
                // example, relative row 7, line row 5 and floatCount 3 end at row 9.
                if (newRefIndex > line.getRow()) {
                    int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
                    newRef.setRow(newRef.row + floatCount - 1);
                }
            } else {
                int newRefIndex = newRef.col + line.getOffset();
                if (newRef.isColRel()) {
                    newRef.setCol(newRefIndex);
                    line.setHasRelativeCell(true);
                }
                if (newRefIndex > line.getCol()) {
                    int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
                    newRef.setCol(newRef.col + floatCount - 1);
                }
            }
        } else {
            // Outside the data position the offset is not applied; only relative references are
            // shifted, by floatCount - 1.
            int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
            if (ctx.isFlowRow()) {
                if (newRef.isRowRel()) {
                    newRef.setRow(newRef.row + floatCount - 1);
                }
            } else {
                if (newRef.isColRel()) {
                    newRef.setCol(newRef.col + floatCount - 1);
                }
            }
        }
        return newRef;
    }

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        ReferenceExpr newRef = (ReferenceExpr) expr;

        // xy2Pos takes column first, then row, for both the source and the target position.
        String srcPos = ExcelUtils.xy2Pos(line.getCol(), line.getRow());
        String tarPos = ExcelUtils.xy2Pos(newRef.col, newRef.row);
        // A false result from the pool takes the self-reference branch below.
        if (ctx.addExrToRefPosPool(srcPos, tarPos)) {
            // 非自引用
            Cell refCell = ctx.getCell(newRef.row, newRef.col, false);
            // A missing referenced cell leaves the reference expression unchanged.
            if (refCell != null) {
                if (refCell.hasFormula()) {
                    String realRefFormulaStr = InvestSpreadFormulaHandler.getRealCellFormula(refCell, "ff");
                    // 如果单元格包含取值函数需要穿透计算
                    if (line.isHasPFormulaCell() || line.isForceWalkPass()) {
                        // The referenced cell's real formula, read with the "ff" key, is parsed
                        // and walked, and the result replaces the plain reference.
                        expr = walkExpress(ctx, parseFormula(realRefFormulaStr), line);
                    }
                } else {
                    // 引用单元格无公式，直接换成单元格的值
                    if (line.isForceWalkPass()) {
                        // The data provider is cached per thread, keyed by the sheet's hashCode,
                        // and built from the book's first sheet on first use.
                        InvestSheetDataProvider dataSource = (InvestSheetDataProvider) ThreadCache.get(ctx.getSheet().hashCode(),
                                () -> new InvestSheetDataProvider(ctx.getSheet().getBook().getSheet(0)));
                        expr = new StringExpr(dataSource.get(tarPos).toString());
                    }
                }
            }
        } else {
            // 自引用
            ctx.getSheet().getBook().getSheet(0).getCell(line.getRow(), line.getCol()).setUserObject("formula_fail", true);
            String errorMsg = String.format(
                    ResManager.loadKDString("公式循环引用，当前单元格“%s”直接或间接的引用了自己，请修正公式。",
                            "RefFormulaHandler_3", "fi-bcm-business", new Object[0]),
                    srcPos);
            expr = new StringExpr(errorMsg);
        }

        return expr;
    }

    @Override
    public String getName() {
        return "REF";
    }

}
