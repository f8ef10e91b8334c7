/*
 * Evaluates an AND formula. With at least two parameters, each one is turned into a boolean by
 * calcPredicateExpr; the first false sets false, otherwise true. Fewer parameters, or any
 * conversion failure, set an InvalidParamException instead of a value.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * ： AND 计算公式.
 * 将给定的所有参数值进行决策，如果参数值均为 True，就返回 True；如果其中有一个或两个以上参数值为 False，则返回 False
 *
 */
public class ANDCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {

		boolean isTrue = true;
		boolean isFalse = false;

		ParamList pl = f.getParamList();

		if (pl.size() < 2) {
			f.setException(new InvalidParamException(ResManager.loadKDString("and函数缺失参数，需要至少2个参数。", "ANDCalculate_0", "fi-bcm-business", new Object[0])));
			return;
		}

		try {
			for (ParamItem p : pl) {
				// Stops at the first false, so later parameters are never evaluated; for example,
				// (false, unsupported) gives false, not an error.
				if (!calcPredicateExpr(p)) {
					f.setValue(isFalse);
					return;
				}
			}
			f.setValue(isTrue);
		} catch (Exception e) {
			f.setException(new InvalidParamException(ResManager.loadKDString("and函数的最终结果必须是“通过”或“不通过”。", "ANDCalculate_1", "fi-bcm-business", new Object[0])));
		}

	}

}
