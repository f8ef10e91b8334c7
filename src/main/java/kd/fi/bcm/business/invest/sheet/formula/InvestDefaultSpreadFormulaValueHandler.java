/*
 * Handles each spreadsheet formula that has no earlier exception: it finds or builds the
 * InvCalcLine for the formula's cell, marks the line as coming from the spread, and passes the
 * formula and line to InvestFormulaParseHelper.walkBeforeCalExpress. Lines are cached per thread
 * and keyed by the sheet hash plus a row or column index, so every cell along the same floating
 * line shares one line object.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

public class InvestDefaultSpreadFormulaValueHandler implements IFormulaHandle {

	private final ICalContext _ctx;
	private final Sheet effectiveSheet;

	public InvestDefaultSpreadFormulaValueHandler(ICalContext _ctx, Sheet effectiveSheet) {
		this._ctx = _ctx;
		this.effectiveSheet = effectiveSheet;
	}

	@Override
	public void handle(IFormula f) {
		if (f.hasException()) {
			return;
		}
		try {
			InvCalcLine line = null;
			//无单元格引用时使用默认计算行
			String cellReference = f.getCellReference();
			if (!StringUtil.isEmptyString(cellReference)) {
				Point point = ExcelUtils.pos2Point(cellReference);
				// Keyed by point.y when isFlowRow is true and by point.x otherwise; the supplier
				// runs only on a cache miss. The Boolean cast unboxes, so a missing isFlowRow
				// property throws and is recorded on the formula below.
				line = BcmThreadCache.get("searchCalcLine", effectiveSheet.hashCode(), (((Boolean) _ctx.getProperty("isFlowRow")) ? point.y : point.x), () -> {
					InvFormulaParam param = _ctx.getProperty("InvFormulaParam");
					long orgUnitId = _ctx.getProperty("orgId");
					long executeOrgId = _ctx.getProperty("executeOrgId");
					InvCalcLine lineTemp = new InvCalcLine();
					InvestFormulaParseHelper.resetInvCalcLine(_ctx.getCubeNumber(), orgUnitId, executeOrgId,
							effectiveSheet, lineTemp, effectiveSheet.getCell(point.y, point.x, false),param);
					return lineTemp;
				});
			}
			// Formulas without a cell reference share one thread-cached blank line.
			line = line == null ? ThreadCache.get("searchCalcLine_None", InvCalcLine::new) : line;
			line.setFromSpread(true);
			InvestFormulaParseHelper.walkBeforeCalExpress(_ctx, f, line);
		} catch (Throwable t) {
			f.setException(new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t))));
		}
	}
}
