package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.formula.ICalcLine;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * T is the calculation context and R the line being calculated. getName identifies the function
 * each implementation handles.
 */
public interface IFormulaHandler<T extends AbstractContext, R extends ICalcLine> {

	/**
	 * 对公式子表达式进行解析处理，返回处理后的表达式
	 * 
	 * @param ctx
	 * @param param
	 * @param line
	 * @return 处理后的表达式
	 */
	public default Expression dealFloatFormula(T ctx, Expression param, R line) {
		// Float formulas are left unchanged unless a handler overrides this.
		return param;
	};

	/**
	 * 对公式子表达式进行解析处理，返回处理后的表达式
	 * 
	 * @param ctx
	 * @param param
	 * @param line
	 * @return 处理后的表达式
	 */
	public Expression dealFormula(T ctx, Expression param, R line);

	/**
	 * 公式处理类型，例：GETREF(..) 则返回GETREF
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * 公式解析
	 * 
	 * @param formula 公式语句
	 * @return 解析后的公式表达式
	 */
	default Expression parseFormula(String formula) {
		return InvestFormulaParseHelper.parseFormula(formula);
	};

	/**
	 * 判断传入的参数是否为空字符串，空字符串与空格均认为是空
	 * 
	 * @param param
	 * @return
	 */
	default boolean isBlank(Object param) {
		// Blankness is judged on the handelParam result, so a parameter is normalized before the
		// check.
		return StringUtils.isBlank(handelParam(param));
	}

	/**
	 * 处理传入的参数信息
	 * 
	 * @param param
	 * @return
	 */
	default String handelParam(Object param) {
		return InvestFormulaParseHelper.handelParam(param);
	}

	/**
	 * 计算前处理，调整公式内参数
	 * 
	 * @param _ctx
	 * @param f
	 * @param line
	 */
	default public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, R line) {

	}

}
