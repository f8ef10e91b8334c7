/*
 * Prepares investment formulas for calculation: formulas that already hold an error are skipped,
 * and the rest are walked against the InvCalcLine found in the pool by the formula's cell
 * reference. When there is no pool or no match, a blank InvCalcLine created once per thread is
 * used instead. Any throwable is stored on the formula as a KDBizException instead of propagating.
 */
package kd.fi.bcm.business.invest.elimination;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

public class InvestDefaultFormulaValueHandler  implements IFormulaHandle {

    private final ICalContext _ctx;
    private final CalcLinePool<InvCalcLine> calcPool;

    public InvestDefaultFormulaValueHandler(ICalContext _ctx, CalcLinePool<InvCalcLine> calcPool) {
        this._ctx = _ctx;
        this.calcPool = calcPool;
    }

    @Override
    public void handle(IFormula f) {
        if (f.hasException()) {
            return;
        }
        try {
            InvCalcLine line = calcPool == null ? null : calcPool.searchById(f.getCellReference());
            // The fallback line is shared by every formula on the same thread that finds no match.
            line = line == null ? (InvCalcLine) ThreadCache.get("searchCalcLine_None", InvCalcLine::new) : line;
            InvestFormulaParseHelper.walkBeforeCalExpress(_ctx, f, line);
        } catch (Throwable t) {
            f.setException(new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t))));
        }
    }
}
