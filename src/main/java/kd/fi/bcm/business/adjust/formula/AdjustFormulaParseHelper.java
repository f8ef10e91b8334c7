/*
 * Rewrites adjustment formulas through a name-keyed registry of handlers before they are
 * calculated. walkBeforeCalExpress sends a whole formula to its handler's pre-calculation step.
 * The context-based walkExpress descends a parsed expression tree, sending cell references to the
 * handler registered as Ref and each function call to the handler for its name, with
 * DefaultFormulaHandler as fallback. getCurEntryDimMemStr resolves the member number for a
 * dimension from the context, the template and the current row. The registry is filled once in the
 * static block and only read afterwards.
 */
package kd.fi.bcm.business.adjust.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.fi.bcm.business.adjust.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctCfFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.DefaultFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.ExcRateFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.IFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public class AdjustFormulaParseHelper {

	// 币别符号$Cur
	public static final String SIGN_CURSTR = "$Cur";
	/**
	 * Keyed by each handler's getName; put replaces on a duplicate name, so the later registration
	 * wins.
	 */
	private static final Map<String, IFormulaHandler<AdjustOperationContext, CalcLine>> registerFormulaHandler = new HashMap<>(6);
	private static final DefaultFormulaHandler defaultFormulaHandler = new DefaultFormulaHandler();

	static {
		registerFormulaHandler(new VFormulaHandler());
		registerFormulaHandler(new AcctCfFormulaHandler());
		registerFormulaHandler(new AcctFormulaHandler());
		registerFormulaHandler(new RefFormulaHandler());
		registerFormulaHandler(new GetJLFormulaHandler());
		registerFormulaHandler(new ExcRateFormulaHandler());
	}

	private static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
		registerFormulaHandler.put(formulaHandler.getName(), formulaHandler);
	}

	/**
	 * 获取公式当前维度的成员
	 * 非公共维度，先获取当前行维度，获取不到，则根据当前调整任务单配置的公共维度获取
	 */
	public static String getCurEntryDimMemStr(ICalContext _ctx, CalcLine line, String dimNum) {
		final String modelNum = MemberReader.findModelNumberById(_ctx.getModelId());
		String ret;
		// dimNum must not be null, since switching on a null string throws NullPointerException.
		switch (dimNum) {
			case "Period":
				ret = BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getPeriodId()).getNumber();
				break;
			case "Year":
				ret = BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getYearId()).getNumber();
				break;
			case "Scenario":
				ret = BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getScenarioId()).getNumber();
				break;
			case "Process":
				// 取调整模板上的过程
				ret = line.getTmp().getProcess();
				break;
			case "Entity":
				// Entity comes from the line's organisation and is returned via
				// getParent_SonNumber rather than getNumber, unlike the other dimensions.
				ret = BcmThreadCache.findNodeById(modelNum, dimNum, line.getOrgId()).getParent_SonNumber();
				break;
			default:
				// Cached per thread by template number, row and dimension, so repeated lookups for
				// the same row skip the row data and common-dimension search.
				ret = (String) BcmThreadCache.get("getCurEntryDimMemStr", line.getTmp().getNumber(), line.getRow(), dimNum, () -> {
					Long memId = (Long) line.getEntry().getRowData().get(dimNum);
					if (null == memId) {
						// 非公共维度，先获取当前行维度，获取不到，则根据配置的公共维度获取
						Optional<CommDimensionEntry> first = line.getTmp().getCommDimensionEntries().stream().filter(comm -> dimNum.equalsIgnoreCase(comm.getDimension().getNumber())).findFirst();
						// The first common dimension whose number matches case-insensitively
						// supplies the member; if none matches or it has no member, memId stays
						// null.
						memId = first.isPresent() && null != first.get().getMember() ? first.get().getMember().getId() : memId;
					}
					// 额外维度默认值
					return BcmThreadCache.findNodeById(modelNum, dimNum, LongUtil.toLong(memId)).getNumber();
				});
				break;
		}
		return ret;
	}

	/**
	 * 获取⌜上下文⌟实体
	 */
	public static SchemeContext getSctx(Long modelId) {
		return SchemeContext.getInstance(modelId);
	}

	/**
	 * 公式取值的表达式重写
	 */
	public static void walkBeforeCalExpress(ICalContext _ctx, IFormula f, CalcLine line) {
		// The name is upper-cased with an English locale, e.g. 'acct' is looked up as 'ACCT'; a
		// name with no entry goes to the default handler, which does nothing before calculation.
		registerFormulaHandler.getOrDefault(f.getName().toUpperCase(Locale.ENGLISH), defaultFormulaHandler).dealBeforeCalFormula(_ctx, f, line);
	}

	public static String handelParam(Object param) {
		// Null becomes an empty string; otherwise whitespace is trimmed and every double quote
		// removed, e.g. ' "ABC" ' becomes ABC.
		return null == param ? "" : param.toString().trim().replace("\"", "");
	}

	/**
	 * Operators are descended by the generic walker; only leaves reach the lambda, where
	 * references and function calls are rewritten and other leaves are returned unchanged.
	 */
	public static Expression walkExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
		return walkExpress(expr, exr -> {
			// 引用类型
			if (exr instanceof ReferenceExpr) {
				exr = registerFormulaHandler.get("Ref").dealFormula(ctx, exr, line);
			} else if (exr instanceof FunctionExpr) {
				// 公式
				String funcName = ((FunctionExpr) exr).getFuncionName();
				// Lookup uses the function name exactly as parsed, without the upper-casing done
				// in walkBeforeCalExpress.
				IFormulaHandler<AdjustOperationContext, CalcLine> handler = registerFormulaHandler.get(funcName);
				if (null == handler) {
					exr = defaultFormulaHandler.dealFormula(ctx, exr, line);
				} else {
					List<Object> params = ((FunctionExpr) exr).getParameters();
					Object childExpr;
					// Arguments are rewritten in place before the handler runs, so in F(G(A1)) G
					// is handled before F sees it.
					for (int i = 0; i < params.size(); i++) {
						childExpr = params.get(i);
						if (childExpr instanceof Expression) {
							params.set(i, walkExpress(ctx, (Expression) childExpr, line));
						}
					}
					exr = handler.dealFormula(ctx, exr, line);
				}
			}
			return exr;
		});
	}

	/**
	 * 一个表达式元素的处理
	 *
	 * @param expr  表达式
	 * @param fDeal 处理器
	 */
	@SDKMark
	public static Expression walkExpress(Expression expr, Function<Expression, Expression> fDeal) {
		// A function call is a leaf here and its arguments are not visited: for A1+F(B1), fDeal
		// receives A1 and F(B1) but not B1.
		if (expr instanceof BinaryOperationExpr) {
			((BinaryOperationExpr) expr).setLeft(walkExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
			((BinaryOperationExpr) expr).setRight(walkExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
		} else if (expr instanceof UnaryOperationExpr) {
			((UnaryOperationExpr) expr).setOperand(walkExpress(((UnaryOperationExpr) expr).getOperand(), fDeal));
		} else {
			expr = fDeal.apply(expr);
		}
		return expr;
	}

	/**
	 * 递归表达式
	 */
	public static Expression walkDeepExpress(Expression expr, Function<Expression, Expression> fDeal) {
		if (expr instanceof BinaryOperationExpr) {
			((BinaryOperationExpr) expr).setLeft(walkDeepExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
			((BinaryOperationExpr) expr).setRight(walkDeepExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
		} else if (expr instanceof UnaryOperationExpr) {
			((UnaryOperationExpr) expr).setOperand(walkDeepExpress(((UnaryOperationExpr) expr).getOperand(), fDeal));
		} else if (expr instanceof FunctionExpr) {
			// Function arguments are visited first and the function afterwards, so for A1+F(B1)
			// fDeal receives A1, B1 and then F(B1).
			List<Object> params = ((FunctionExpr) expr).getParameters();
			Object childExpr;
			for (int i = 0; i < params.size(); i++) {
				childExpr = params.get(i);
				if (childExpr instanceof Expression) {
					params.set(i, walkDeepExpress((Expression) childExpr, fDeal));
				}
			}
			expr = fDeal.apply(expr);
		} else {
			expr = fDeal.apply(expr);
		}
		return expr;
	}

}
