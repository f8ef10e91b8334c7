/*
 * Prepares one formula before calculation by finding the calc line for the formula's cell and
 * passing both to AdjustFormulaParseHelper.walkBeforeCalExpress, which picks a handler by formula
 * name.
 */
package kd.fi.bcm.business.adjust.formula;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 调整单默认公式处理器，将公式中默认取值的值，进行解析
 *
 *@see kd.fi.bcm.business.formula.model.IFormulaHandle
 */
public class AdjustDefaultFormulaValueHandler implements IFormulaHandle{

	private final ICalContext _ctx;
	private final CalcLinePool<CalcLine> calcPool;

	public AdjustDefaultFormulaValueHandler(ICalContext _ctx, CalcLinePool<CalcLine> calcPool) {
		this._ctx = _ctx;
		this.calcPool = calcPool;
	}

	@Override
	public void handle(IFormula f) {
		if (f.hasException()) {
			return;
		}
		try {
			// A null pool, or a cell with no pooled line, falls through to the thread-cached blank
			// line below, so handlers get a line object rather than null.
			CalcLine line = null == calcPool ? null : calcPool.searchById(f.getCellReference());
			line = null == line ? ThreadCache.get("searchCalcLine_CalcLine", CalcLine::new) : line;
			// 公式取值的表达式重写
			AdjustFormulaParseHelper.walkBeforeCalExpress(_ctx, f, line);
		} catch (Throwable t) {
			// Any failure, including Errors, is stored on the formula instead of thrown, and the
			// check at the top skips a formula already carrying one.
			f.setException(new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t))));
		}
	}

}
