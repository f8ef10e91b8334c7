/*
 * Evaluates a ROUND formula. The first parameter is an expression handed to the context's
 * calculate engine, and a numeric result is rounded half-up to the number of decimal places given
 * by the second parameter.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class ROUNDCalculate  extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
		ParamList pl = f.getParamList();
		if (pl.size() != 2) {
			f.setException(new InvalidParamException(ResManager.loadKDString("round函数缺失参数，需要2个参数。",
					"ROUNDCalculate_0", "fi-bcm-business",
					new Object[0])));
			return;
		}

		Object firstParam = pl.get(0).getParam();
		// A null expression short-circuits to zero without the second parameter being checked.
		if(null == firstParam) {
			//空值按0处理
			f.setValue(BigDecimal.ZERO);
			return;
		}
		
		if (StringUtils.isEmpty(firstParam.toString())) {
			f.setException(new InvalidParamException(ResManager.loadKDString("round函数的第1个参数不能为空。",
					"ROUNDCalculate_2", "fi-bcm-business",
					new Object[0])));
			return;
		}

		int scale;
		try {
			// Anything that does not parse as an int fails here, including a null second
			// parameter; a negative scale is accepted and rounds to the left of the decimal point.
			scale = Integer.parseInt(pl.get(1).getParam().toString());
		} catch (Exception e) {
			f.setException(new InvalidParamException(ResManager.loadKDString("round函数的第2个参数必须是整数。",
					"ROUNDCalculate_1", "fi-bcm-business",
					new Object[0])));
			return;
		}
		
		//表达式中的NULL按0计算
		Object calcResult = _ctx.getCalculateService().getCalculateEngine().calculate(firstParam.toString().replace("NULL", "0"));
		if (calcResult != null) {
			// For example 2.345 with scale 2 becomes 2.35. Other Number types go through their
			// string form first, non-numbers pass through unrounded, and a null result leaves the
			// value unset.
			if (calcResult instanceof BigDecimal) {
				f.setValue(((BigDecimal) calcResult).setScale(scale,
						BigDecimal.ROUND_HALF_UP));
			} else if (calcResult instanceof Number) {
				f.setValue(new BigDecimal(calcResult.toString()).setScale(scale,
						BigDecimal.ROUND_HALF_UP));
			} else {
				f.setValue(calcResult);
			}
		}
	}

}
