/*
 * Fills in defaults for the seven parameters of an INV formula on an investment calculation line
 * before evaluation, leaving the parsed expression unchanged. After the superclass step, a blank
 * position 0 takes the line's invested unit. Position 3, the currency, takes the unit entity's
 * currency when blank, or is translated through the special-sign and organisation currency helpers
 * when given.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.formula.expr.Expression;

public class InvFormulaHandler extends AbstractFormulaHandler{

	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr,InvCalcLine line) {
		return expr;
	}

	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f,InvCalcLine line){
		super.dealBeforeCalFormula(_ctx, f, line);
		ParamList paramList = f.getParamList();
		// Only a list of exactly seven items is adjusted; any other size is left as it is.
		if(paramList == null || paramList.size() != 7) return;
		// 取数单位：默认取被投单位
		ParamItem investItem = paramList.get(0);
		if(isBlank(investItem.getParam())) {
			investItem.fixParam(line.getInvest());
		}
		// 币别：默认取计量单位的币别
		IDNumberTreeNode unitOrgNode = BcmThreadCache.findNodeById(_ctx.getCubeNumber(),"Entity", line.getUnitId());
		ParamItem curItem =  paramList.get(3);
		String currencyNum = curItem == null ? null : curItem.toString();
		if(curItem == null) {
			paramList.set(3, new ParamItem(currencyNum));
		} else if(isBlank(currencyNum = curItem.toString())) {
			curItem.fixParam(unitOrgNode.getCurrency());
		} else {
			// The unit's parent serves as the source organisation unless the unit has no parent or
			// its parent is the member numbered "Entity". In those cases the unit itself is used.
			IDNumberTreeNode parentNode = unitOrgNode.getParent() != null && !"Entity".equals(unitOrgNode.getParent().getNumber()) ?
					unitOrgNode.getParent() : unitOrgNode;
			// Special signs are resolved first for the line's unit. The result is then adjusted by
			// getTransOrgAndCurbyOrgId using the chosen parent node, the unit node and the line's
			// process.
			currencyNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(_ctx.getModelId(),_ctx.getScenarioId(),_ctx.getYearId(),_ctx.getPeriodId(),line.getUnitId(),currencyNum,line, null);
			currencyNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(parentNode,unitOrgNode,line.getProcess(),currencyNum);
			curItem.fixParam(currencyNum);
		}
	}

	@Override
	public String getName() {
		return "INV";
	}
}
