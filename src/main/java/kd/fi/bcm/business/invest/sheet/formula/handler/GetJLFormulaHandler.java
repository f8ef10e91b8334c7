/*
 * Fills in the parameters of a GETJLENTRY formula for one investment calculation line before it is
 * evaluated. The parsed expression itself is left untouched. dealBeforeCalFormula walks the
 * parameter positions listed in GetJLEntryCalculate.indexMap and creates an empty ParamItem
 * wherever a position is missing. It then supplies defaults: the line's unit entity number for
 * merge, a RangeEnum value for mergescope and "-" for computetype. The dimension-member parameter
 * is always rebuilt by fixDimensionField, which parses dimension/member pairs, defaults scenario,
 * year and period from the context, resolves entity special signs against the line's holder and
 * invested unit, and translates the currency before rejoining the pairs.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;

public class GetJLFormulaHandler extends AbstractFormulaHandler{
	
	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr,InvCalcLine line) {
		return expr;
	}
	
	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f,InvCalcLine line){
		// The superclass step runs first, so its changes to the parameter list are in place before
		// the defaults below read each item.
		super.dealBeforeCalFormula(_ctx, f, line);
		ParamList paramList = f.getParamList();
		String val = null;
		for(Map.Entry<String, Integer> entry : GetJLEntryCalculate.indexMap.entrySet()){
			// A position the formula did not supply comes back as null. An empty ParamItem is
			// stored there so that every index the calculator reads has an entry and fixParam can
			// be called on it below.
			ParamItem paramItem = paramList.get(entry.getValue());
			if (paramItem == null) {
				paramItem = new ParamItem("");
				paramList.set(entry.getValue(),paramItem);
			}
			val = handelParam(paramItem.getParam());
			// Only these four keys get defaults or rewriting; any other key in indexMap keeps
			// whatever value it already had.
			switch (entry.getKey()) {
			case "merge":
				if(StringUtils.isEmpty(val)) {
					// 未填写时默认取计量单位
					paramItem.fixParam(BcmThreadCache.findNodeById(_ctx.getCubeNumber(),"Entity",line.getUnitId()).getNumber());
				}
				break;
			case "dimensionMem":
				// dimensionMem is rewritten even when it is filled in, because fixDimensionField
				// also adds context defaults and translates special signs.
				paramItem.fixParam(fixDimensionField(_ctx, line, val));
				break;
			case "mergescope":
				if(StringUtils.isEmpty(val)) {
					paramItem.fixParam(RangeEnum.VALUE_10.getNumber());
				}
				break;
			case "computetype":
				if(StringUtils.isEmpty(val)) {
					paramItem.fixParam("-");
				}
				break;
			}
		}
	}

	/**
	 * 补齐维度成员参数：场景、年、期间缺省取上下文，单位、币别按特殊符号翻译
	 */
	private String fixDimensionField(ICalContext _ctx,InvCalcLine line,String dimensionParam) {	
		
		// 投资方取holder，被投单位取invest
		String shareHolder = line.getHolder();	
		String investOrg = line.getInvest();
		
		dimensionParam = handelParam(dimensionParam);

		// Insertion order is kept. The rebuilt string therefore lists the dimensions in the order
		// they were written, followed by any defaulted scenario, year or period, and then entity
		// and currency if those were absent.
		Map<String, String> dim2ValMap = new LinkedHashMap<>(16);
		// Holds the full split parts of dimensions written in the four-part range form, so the
		// output can rebuild that form with only the member slot replaced.
		Map<String, String[]> dim2ScopeMap = new LinkedHashMap<>(16);
		// An empty parameter yields no pairs, so the result then holds only the defaulted and
		// translated dimensions.
		for (String p : StringUtils.isEmpty(dimensionParam) ? new String[0] : dimensionParam.split(",")) {
			String[] dimAndMemb = GetJLEntryFormula.splitDimAndMemb(p);
			// Two parts are a dimension and a member. Four parts carry a range rule with the
			// member at index 2. Any other count throws InvalidParamException naming the offending
			// piece.
			switch (dimAndMemb.length) {
				case 2:
					dim2ValMap.put(handelParam(dimAndMemb[0]), handelParam(dimAndMemb[1]));
                    break;
				case 4:
					// 维度增加范围取值规则
					dim2ValMap.put(handelParam(dimAndMemb[0]), handelParam(dimAndMemb[2]));
					dim2ScopeMap.put(handelParam(dimAndMemb[0]), dimAndMemb);
					break;
				default:
					throw new InvalidParamException(String.format(ResManager.loadKDString("无效参数“%s”。",
							"GetJLEntryCalculate_2", "fi-bcm-business", new Object[0]), p));
			}
		}
		
		// computeIfAbsent both reads the value and stores the context default, so a missing
		// scenario, year or period still appears in the output string.
		String scene = dim2ValMap.computeIfAbsent(DimTypesEnum.SCENARIO.getShortNumber(),key->_ctx.getScenario());
		String year = dim2ValMap.computeIfAbsent(DimTypesEnum.YEAR.getShortNumber(),key->_ctx.getYear());
		String period = dim2ValMap.computeIfAbsent(DimTypesEnum.PERIOD.getShortNumber(),key->_ctx.getPeriod());
		// Process and currency get no defaults here, so they may be null when passed to the
		// currency helpers below.
		String processNum = dim2ValMap.get(DimTypesEnum.PROCESS.getShortNumber());
		String curNum = dim2ValMap.get(DimTypesEnum.CURRENCY.getShortNumber());
		
		// 期间年特殊翻译处理
		Pair<String,String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(),_ctx.getScenarioId(),_ctx.getYearId(),_ctx.getPeriodId(),year,period);
		year = yearAndPeriod.p1;
		period = yearAndPeriod.p2;
		dim2ValMap.put(DimTypesEnum.YEAR.getShortNumber(),year);
		dim2ValMap.put(DimTypesEnum.PERIOD.getShortNumber(),period);
		
		String orgNum = dim2ValMap.get(DimTypesEnum.ENTITY.getShortNumber());
		// The entity number may be null when it was not written. The helper receives the holder
		// and the invested unit so that a special sign can be resolved to either one. The result
		// is always written back.
		orgNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(shareHolder,investOrg,orgNum);
		dim2ValMap.put(DimTypesEnum.ENTITY.getShortNumber(),orgNum);
		
		// 单位处理
		if (dim2ValMap.containsKey(DimTypesEnum.INTERCOMPANY.getShortNumber())) {
			dim2ValMap.compute(DimTypesEnum.INTERCOMPANY.getShortNumber(),(k,icNum)-> InvestFormulaParseHelper.getEntityNumBySpecialSign(shareHolder,investOrg,icNum));
		}
		if (dim2ValMap.containsKey(DimTypesEnum.MYCOMPANY.getShortNumber())) {
			dim2ValMap.compute(DimTypesEnum.MYCOMPANY.getShortNumber(),(k,mcNum)-> InvestFormulaParseHelper.getEntityNumBySpecialSign(shareHolder,investOrg,mcNum));
		}
		
		IDNumberTreeNode unitOrgNode = BcmThreadCache.findNodeById(_ctx.getCubeNumber(), "Entity", line.getUnitId());
		// The detail node is looked up with the entity number already translated above.
		IDNumberTreeNode detailOrgNode = BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), "Entity", orgNum);
			
		// 转换币别配置
		curNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(_ctx.getModelId(),_ctx.getScenarioId(),_ctx.getYearId(),_ctx.getPeriodId(),line.getUnitId(),curNum, line, null);
			
		// 币别在这里统一处理
		curNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode,detailOrgNode, processNum,curNum);

		dim2ValMap.put(DimTypesEnum.CURRENCY.getShortNumber(),curNum);
		
		StringJoiner sj = new StringJoiner(",");
		dim2ValMap.forEach((k,v)->{
			String[] dimScope = dim2ScopeMap.get(k);
			// A four-part entry [D, a, m, b] whose final value is v is written as "D.a.v.b"; its
			// stored array is changed in place. Every other entry is written as "dim.value".
			if (dimScope != null && dimScope.length >= 4) {
				dimScope[2] = v;
				sj.add(String.join(".", dimScope));
			} else {
				sj.add(k + "." + v);
			}
		});
		return sj.toString();
	}

	@Override
	public String getName() {
		return "GETJLENTRY";
	}
}
