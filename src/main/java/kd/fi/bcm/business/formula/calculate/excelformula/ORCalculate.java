/*
 * Evaluates an OR formula: each parameter is tested in turn as a predicate, and the formula gets
 * true at the first one that passes or false if none do. It gets an error instead when there are
 * fewer than two parameters or a test throws.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * 
 * desc:OR函数，至少需要2个参数。
 * 参数项中只要有一个判断通过，则返回true，否则返回false。
 * 
 */

public class ORCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
		final boolean isTrue = true;
		final boolean isFalse = false;
		ParamList pl = f.getParamList();
		
		
		// Too few parameters are rejected before any parameter is evaluated.
		if (pl.size()<2) {
			f.setException(new InvalidParamException(ResManager.loadKDString("or函数参数数量错误，需要至少2个参数。","ORCalculate_0", "fi-bcm-business",new Object[0])));
			return;
		}
		
		
		try {
			for (ParamItem p : pl) {
				//循环判断 
			  if (calcPredicateExpr(p)) {
				//只要其中有一个判断是通过，则返回【true】
				f.setValue(isTrue);
				return;
				}
			}
		} catch (Exception e) {
		  // Any failure while testing a parameter becomes this single invalid-parameter error, and
		  // the original exception is dropped.
		  f.setException(new InvalidParamException(ResManager.loadKDString("or函数的最终结果必须是“通过“或”不通过”。","ORCalculate_1", "fi-bcm-business",new Object[0])));
		  return;
		}
		//最终是false
		f.setValue(isFalse);
		return;
	}

	

}
