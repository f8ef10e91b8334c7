/*
 * Expands a P function. Its first argument is parsed as a formula, then
 * InvestFormulaParseHelper.buildWholePChildFormula rebuilds it, applying walkExpress to substitute
 * invested-entity parameters. The rebuilt text is parsed again into the expression that replaces
 * the call. The log info from the build sets that expression's display style and is appended to a
 * list kept in the referenced cell's user object.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import com.google.common.collect.Lists;

import java.util.List;

import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class  PFormulaHandler extends AbstractFormulaHandler{

	/**
	 * Key in a cell's user object under which that cell's list of PFormulaLogInfo entries is
	 * stored.
	 */
	public static final String PFormulaProcess_Str = "PFormulaProcess";
	
	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr,final InvCalcLine line) {
		String formula = ((FunctionExpr)expr).getParameters().get(0).toString();
		// 先校验公式能否解析
		Expression expr_Temp = parseFormula(formula);
		// A StringExpr from parsing carries the error text, so it is returned at once and no
		// rebuild is attempted.
		if (expr_Temp instanceof StringExpr) { 
			// 参数有问题
			return expr_Temp;
		}
		// 实现对被投企业参数的替换，递归实现
		Pair<String, PFormulaLogInfo> resultPair =  
				InvestFormulaParseHelper.buildWholePChildFormula(ctx,line,l->walkExpress(ctx,parseFormula(formula),l));
		// 解析公式
		Expression newExpr = parseFormula(resultPair.p1);
		newExpr.setSpecialShowStyle(resultPair.p2.getSpecialShowStyle());
		//添加P函数处理后的数据
		Cell refCell = ctx.getCell(line.getRow().intValue(), line.getCol().intValue(),false);
		// When no cell exists at the line's row and column, nothing is logged, but the new
		// expression is still returned.
		if(refCell != null){
			// The list is created on first use, so log entries from several P expansions for the
			// same cell accumulate.
			List<PFormulaLogInfo> list = (List<PFormulaLogInfo>)refCell.getUserObject().computeIfAbsent(PFormulaProcess_Str, key -> Lists.newArrayList());
			list.add(resultPair.p2);
		}
		return newExpr;
	}

	@Override
	public String getName() {
		return "P";
	}
}
