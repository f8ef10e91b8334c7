/*
 * Computes a MIN formula. The overridden calcExpr turns each parameter into a BigDecimal or null,
 * and getMinimum keeps the smallest non-null value. An empty parameter list is an error, and any
 * exception during evaluation is stored on the formula instead of a value. If no parameter yields
 * a number, the value is null.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

import org.apache.commons.collections.CollectionUtils;

/**
 * ：返回给定参数的最小值.
 * 非数值的参数及单元格被忽略
 *
 */
public class MINCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {

		if (CollectionUtils.isEmpty(f.getParamList())) {
			f.setException(new KDBizException(ResManager.loadKDString("参数不允许为空。", "MINCalculate_1", "fi-bcm-business", new Object[0])));
			return;
		}

		BigDecimal minimum = null;
		try {
			for(ParamItem paramItem : f.getParamList()){
				BigDecimal current = (BigDecimal) calcExpr(paramItem);
				minimum = getMinimum(minimum, current);
			}
		} catch (Exception e) {
			f.setException(e);
			return;
		}
		f.setValue(minimum);
	}

	/**
	 * 函数内出现单元格区域计算的取值情况，循环内取值，而不是一次性取数计算
	 * @param exprParam 参数项
	 * @return 数值结果，非数值时为null
	 */
	@Override
	protected Object calcExpr(Object exprParam) {
		Object param = ((ParamItem) exprParam).getParam();
		// 单元格区域
		if(param instanceof AreaReference){
			BigDecimal minimum = null;
			CellReference[] area = ((AreaReference) param).getCells();
			Object v = null;
			String cellName = "";
			// Visits every cell between the two corner references, row by row and column by column
			// within a row, reading each one separately. Non-numeric cells are skipped, and an
			// area with no numbers returns null.
			for (int r = area[0].getRow(); r <= area[1].getRow(); r++) {
				for (int c = area[0].getCol(); c <= area[1].getCol(); c++) {
					cellName = ExcelUtils.xy2Pos(c, r);
					v = getRefValue(cellName, new ParamItem(cellName));
					if (v instanceof Number) {
						BigDecimal current = new BigDecimal(FelCalculateEngine.formatNumberString(v));
						minimum = getMinimum(minimum, current);
					}
				}
			}
			return minimum;
		}
		// 数值
		else if(param instanceof Number){
			// Parses the number's text, so a Double such as 0.1 becomes 0.1 exactly rather than
			// its binary expansion.
			return new BigDecimal(param.toString());
		} else {
			// 其他表达式处理
			Object result = super.calcExpr(exprParam);
			if (result instanceof Number) {
				return new BigDecimal(FelCalculateEngine.formatNumberString(result));
			} else {
				return null;
			}
		}
	}

	private static BigDecimal getMinimum(BigDecimal minimum, BigDecimal current) {
		if (minimum == null) {
			// A null minimum is replaced by whatever comes next, so leading non-numeric parameters
			// are skipped; a later non-null value replaces it only when strictly smaller. For
			// example, (null, 5, 3) gives 3.
			minimum = current;
		} else {
			if (current != null && current.compareTo(minimum) < 0) {
				minimum = current;
			}
		}
		return minimum;
	}
}
