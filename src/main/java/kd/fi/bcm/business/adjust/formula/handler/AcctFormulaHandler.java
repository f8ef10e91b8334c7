/*
 * Fills empty ACCT formula parameters with defaults before calculation: entity from the line's
 * organisation, book type from a per-thread cached default, and year and period from the
 * calculation context.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctTypeEnum;

/**
 * ACCT 公式处理：当科目，币种，日期参与调整时公式替换
 *
 */
public class AcctFormulaHandler extends AbstractFormulaHandler {

	/**
	 * ACCT公式，取不到值的参数给与默认值
	 */
	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
		String modelNum = MemberReader.findModelNumberById(_ctx.getModelId());
		ParamList params = f.getParamList();
		// Formulas with fewer than seven parameters are left untouched; parameters 2, 3 and 6 are
		// not filled here.
		if (params.size() >= 7) {
			// Looked up even when parameter 0 is already set, and only used if it is blank.
			IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", line.getOrgId());
			if (isBlank(handelParam(params.get(0)))) {
				params.set(0, new ParamItem(orgNode.getNumber()));
			}
			// 账套类型
			if (isBlank(handelParam(params.get(1)))) {
				// The default book type is computed once per thread and reused under this cache
				// key.
				params.set(1, new ParamItem(ThreadCache.get("BookTypeDefaultValue", FormulaAnalyze::setBookTypeDefaultValue)));
			}
			// A value of 0 counts as missing, so both blank and 0 are replaced by a value derived
			// from the context year number; the period below follows the same rule.
			if (isBlank(handelParam(params.get(4))) || "0".equals(handelParam(params.get(4)))) {
				params.set(4, new ParamItem(FormulaAnalyze.setFYOrPeriodDefaultValue(BcmThreadCache.findNodeById(modelNum, "Year", _ctx.getYearId().longValue()).getNumber())));
			}
			if (isBlank(handelParam(params.get(5))) || "0".equals(handelParam(params.get(5)))) {
				params.set(5, new ParamItem(FormulaAnalyze.setFYOrPeriodDefaultValue(BcmThreadCache.findNodeById(modelNum, "Period", _ctx.getPeriodId().longValue()).getNumber())));
			}
		}
	}

	@Override
	public String getName() {
		return AcctTypeEnum.ACCT.name;
	}

}
