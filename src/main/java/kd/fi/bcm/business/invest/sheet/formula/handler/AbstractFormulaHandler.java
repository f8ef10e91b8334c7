/*
 * Base for investment-sheet formula handlers. It walks formula expressions through
 * InvestFormulaParseHelper, in plain or float mode, and can evaluate a walked expression to a
 * value. engineExpr is the evaluation path: it walks the expression with the line's force-walk
 * flag raised and hands the walked text to a formula engine kept once per thread. When evaluation
 * fails, it falls back to the walked expression. Subclasses reuse the walk methods inside their
 * own dealFormula logic.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.formula.handler.IFormulaHandler;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * @Description (插件, 公式处理器 抽象类。)
 */

public abstract class AbstractFormulaHandler implements IFormulaHandler<InvestFormulaContext, InvCalcLine> {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);

    /**
     * A StringExpr gives back its raw value untouched. Anything else is walked and then
     * calculated, so the result is the engine's value or, on failure, the walked expression or its
     * text.
     */
    protected Object engineExpr(InvestFormulaContext ctx, InvCalcLine line, Expression expr) {
        if (expr instanceof StringExpr) {  // 公式参数两侧带单引号的情况
            return ((StringExpr) expr).getValue();
        }
        // The flag stays raised only for this call. The finally block clears it even when walking
        // or calculation throws, so later walks of the same line run without it.
        line.setForceWalkPass(true);
        try {
            Object val = walkExpress(ctx, expr, line);
            try {
                // One engine per thread is stored in ThreadCache under the key engineExpr and
                // reused by later calls on that thread.
                val = ((FelCalculateEngine) ThreadCache
                        .get("engineExpr", () -> FelCalculateEngine.engine(Value::new)))
                        .calculate(val.toString());
                // When calculate returns a Throwable rather than throwing one, val holds that
                // error. The expression is therefore walked again and its text is returned
                // instead.
                if (val instanceof Throwable) {
                    LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]) + val);
                    val = walkExpress(ctx, expr, line).toString();
                }
            } catch (Throwable t) {
                // If calculation throws, val still holds the walked expression assigned before the
                // call, and that is what gets returned.
                LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]), t);
            }
            return val;
        } finally {
            line.setForceWalkPass(false);
        }
    }

    protected Expression walkFloatExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, true);
    }

    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, false);
    }

    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        if (isFloatWalk) {
            return InvestFormulaParseHelper.walkFloatExpress(ctx, expr, line);
        }
        return InvestFormulaParseHelper.walkExpress(ctx, expr, line);
    }


}
