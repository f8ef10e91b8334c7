/*
 * Validates and fills in the seven parameters of a GETINVPER formula for one investment
 * calculation line. dealFormula only checks the argument count. dealBeforeCalFormula rewrites the
 * parameter items in place. Change type, holder and invested unit get defaults or special-sign
 * translation from the line. Positions 5 and 6 turn date keywords into dates taken from the
 * selected period or from the model's first period. GetinvactFormulaHandler extends this class and
 * repeats the same steps, shifted to make room for a currency parameter.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvChangeType;
import kd.fi.bcm.common.enums.invest.InvDateType;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 
 * <p>GETINVPER 函数专用处理类</p>
 */
public class GetinvperFormulaHandler extends AbstractFormulaHandler{
	
	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr,InvCalcLine line) {
		List<Object> params = ((FunctionExpr)expr).getParameters();
		// A null or wrong-size argument list returns a localized message expression, which the
		// caller receives in place of the function call.
		if(params == null || params.size() != 7) {
			return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0",
					"fi-bcm-business", new Object[0]));
		}
		return expr;
	}
	
	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f,InvCalcLine line){
		ParamList paramList = f.getParamList();
		// A list with fewer than seven items is left unchanged, because fixed indexes 0 to 6 are
		// read below.
		if(paramList == null || paramList.size() <= 6) return;
		// 业务场景处理
		ParamItem caseItem = paramList.get(0);
		if(isBlank(caseItem.getParam())) {
			
		}
		// 变动类型
		ParamItem changeTypeItem = paramList.get(1);
		if(isBlank(changeTypeItem.getParam())) {// 目录为变动类型时取关系类型，否则为None
			String catalog = line.getCatalog();
			if(InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(catalog)) {
				changeTypeItem.fixParam(line.getRelationType());
			} else {
				changeTypeItem.fixParam(InvChangeType.None.name());
			}
		}
		// 类型
		ParamItem typeItem = paramList.get(2);
		if(isBlank(typeItem.getParam())) {
		}
		// 投资方
		ParamItem holderItem = paramList.get(3);
		// A blank holder takes the line's holder. A given value may be a special sign, resolved
		// against the line's holder and invested unit.
		if(isBlank(holderItem.getParam())) {
			holderItem.fixParam(line.getHolder());
		} else {
			holderItem.fixParam(InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(),line.getInvest(),handelParam(holderItem.getParam())));
		}
		// 被投单位
		ParamItem investItem = paramList.get(4);
		// The invested unit follows the same rule, defaulting to the line's invested unit.
		if(isBlank(investItem.getParam())) {
			investItem.fixParam(line.getInvest());
		} else {
			investItem.fixParam(InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(),line.getInvest(),handelParam(investItem.getParam())));
		}
		// Start and end dates of the selected period are held in BcmThreadCache keyed by model,
		// year and period id, so they are computed once per period.
		Date[] startAndEndDate = (Date[]) BcmThreadCache.get("StartAndEndDate", _ctx.getModelId(), 	_ctx.getYearId(), _ctx.getPeriodId(),
				() -> PeriodUtils.calcStartAndEndDate(_ctx.getModelId(), _ctx.getYearId(), _ctx.getPeriodId()));
		 
		// The model record is cached in ThreadCache under the fixed key "model" and supplies
		// beginperiod for the BeginYear case.
		DynamicObject model =
				(DynamicObject)ThreadCache.get("model", () -> BusinessDataServiceHelper.loadSingle(_ctx.getModelId(), "bcm_model"));
		// 开始日期
		ParamItem startDateItem = paramList.get(5);
		String begin = startDateItem.toString();
		// Keywords are matched case-insensitively. Text that matches no keyword, such as an
		// explicit date, is written back unchanged. If the cached dates are null, PeriodBegin
		// stays as the keyword text.
		if(InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {
			// 默认所选期间开始日期
			if (startAndEndDate != null) {
				begin = PeriodUtils.formatDate(startAndEndDate[0]);
			}
		} else if (InvDateType.BeginYear.name().equalsIgnoreCase(begin)) { 
			// 如果是BeginYear年初，用年 + 模型开始期间补齐
			int beginPeriod = model.getInt("beginperiod");
			// "FY" is removed from the context year and beginperiod is padded to two digits, so 4
			// gives "04" and 11 gives "11". "-01" is then appended as the day.
			String year = _ctx.getYear().replace("FY", "");
			String month = beginPeriod < 10 ? "0" + beginPeriod : String.valueOf(beginPeriod);
			begin = year.concat("-").concat(month).concat("-01");
		} else if (InvDateType.None.name().equalsIgnoreCase(begin)) {
			begin = "";
		}
		startDateItem.fixParam(begin);
		// 结束日期
		ParamItem endDateItem = paramList.get(6);
		String end = endDateItem.toString();
		// The end date recognises only PeriodEnd and None; no year-end keyword exists here.
		if(InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {
			// 默认所选期间结束日期
			if (startAndEndDate != null) {
				end = PeriodUtils.formatDate(startAndEndDate[1]);
			}
		} else if (InvDateType.None.name().equalsIgnoreCase(end)) {
			end = "";
		}
		endDateItem.fixParam(end);
	}

	@Override
	public String getName() {
		return "GETINVPER";
	}
	
}
