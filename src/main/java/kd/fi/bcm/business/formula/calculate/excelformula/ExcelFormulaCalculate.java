/*
 * Base class for spreadsheet-style functions. execCalculate runs calculateFormula on each formula
 * in turn and stores any thrown exception on that formula, so one failure does not stop the rest.
 * Subclasses implement calculateFormula and use calcPredicateExpr to turn a parameter into a
 * boolean, or calcExpr to get a value. Both route binary expressions through calSingleExpr, which
 * renders the expression as text and evaluates it with the engine from the context's
 * CalculateService.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * excel公式支持类.
 *
 */
public abstract class ExcelFormulaCalculate extends AbstractCalculate<IFFormula> {

	@Override
	protected void execCalculate(List<IFFormula> formulas) {
		for (IFormula f : formulas) {
			try {
				calculateFormula(f);
			} catch (Exception e) {
				f.setException(e);
			}
		}

	}

	@Override
	protected void initFormula() {

	}

	/**
	 * 计算公式.
	 *
	 * @param f the f
	 */
	protected abstract void calculateFormula(IFormula f);

	/**
	 * 计算谓词公式，返回true/false.
	 *
	 * @param item the predicate item.
	 * @return the result.
	 */
	protected boolean calcPredicateExpr(ParamItem item) {
		Object predicateParam = item.getParam();

		return calcPredicateExpr(predicateParam);
	}

	/**
	 * Calc predicate expr boolean.
	 *
	 * @param predicateParam the predicate param
	 * @return the boolean
	 */
	protected boolean calcPredicateExpr(Object predicateParam) {
		// Conversion rules: null is false; a string is true for "true" and false for "false",
		// ignoring case, and otherwise true only for "1", so "yes" or "2" give false; a number is
		// true when it is at least 1, so 0.5 is false and 3 is true.
		if (null == predicateParam) {
			return false;
		} else if (predicateParam instanceof Boolean) {
			// 返回值是布尔类型
			return (Boolean) predicateParam;
		} else if (predicateParam instanceof String) {

			// 如果字符串相等"true"忽略大小写
			if (Boolean.parseBoolean((String) predicateParam)) {
				return true;
			} else if ("false".equalsIgnoreCase((String) predicateParam)) {
				// 如果字符串相等"false"忽略大小写
				return false;
			}
			return "1".equals(predicateParam);

		} else if (predicateParam instanceof Number) {
			//如果是数数字，如果是>=1返回为true
			return ((Number) predicateParam).doubleValue() >= 1D;
		} else if (predicateParam instanceof BinaryOperationExpr) {
			//二元计算返回的结果
			Object v = calSingleExpr((BinaryOperationExpr) predicateParam);
			// The engine result is fed back into this method, so a comparison that yields a
			// Boolean or a number is converted by the rules above.
			return calcPredicateExpr(v);
		} else if (predicateParam instanceof Exception) {
			//如果是异常返回异常
			if (calcErrorDefaultHandle()) {
				//是否触发异常。被子类复写了
				return false;
			}
			// A subclass whose calcErrorDefaultHandle returns true turns an exception parameter
			// into false instead of reaching this throw.
			throw new KDBizException(((Exception) predicateParam).getMessage());
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。", "ExcelFormulaCalculate_0", "fi-bcm-business", new Object[0]),
					predicateParam.getClass().getName()));
		}
	}

	/**
	 * 计算异常，默认是抛出异常.
	 *
	 * @return true, 忽略.
	 */
	public boolean calcErrorDefaultHandle() {
		return false;
	}

	/**
	 * 计算谓词
	 * 
	 * @param predicateParam 二元表达式
	 * @return 计算结果
	 */
	private Object calSingleExpr(BinaryOperationExpr predicateParam) {
		StringBuffer buffer = new StringBuffer();
		predicateParam.output(buffer, new ICustomerFormat() {

			@Override
			public void beforeOutput(Expression ex, StringBuffer sb) {

			}

			@Override
			public void afterOutput(Expression ex, StringBuffer sb) {

			}

			@Override
			public String formatOP(String op) {
				// Rewrites spreadsheet operators into the engine's: '=' becomes '==' and '<>'
				// becomes '!='; every other operator passes through unchanged.
				return "=".equals(op) ? "==" : "<>".equals(op) ? "!=" : op;
			}
		});
		// Every NULL in the rendered text is replaced by 0 before evaluation, so NULL>1 is
		// evaluated as 0>1.
		return _ctx.getCalculateService().getCalculateEngine().calculate(buffer.toString().replace("NULL", "0"));
	}

	protected Object calcExpr(Object exprParam) {
		// Expects a ParamItem. A string expression returns its text unevaluated, blank text
		// returns null, a binary expression goes through calSingleExpr, and anything else is
		// evaluated as text by the engine.
		if (((ParamItem) exprParam).getParam() instanceof StringExpr) {
			return exprParam.toString();
		}
		if (exprParam.toString().trim().equals("")){
			return null;
		}
		if (((ParamItem) exprParam).getParam() instanceof BinaryOperationExpr){
			return calSingleExpr((BinaryOperationExpr) ((ParamItem) exprParam).getParam());
		}
		return _ctx.getCalculateService().getCalculateEngine().calculate(exprParam.toString());
	}
}
