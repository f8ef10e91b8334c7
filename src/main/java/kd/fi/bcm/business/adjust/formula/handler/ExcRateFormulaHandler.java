/*
 * Rewrites the parameters of an EXCRATE formula before it is calculated, so that every dimension
 * of the model carries an explicit member. The formula's own "dim.member" parameters are collected
 * into a map, and each scheme dimension they omit gets a default from the current entry. Year and
 * period are then converted, and the CURENTITYEC and CURENTITYPC tokens in the process and
 * currency members are turned into currency numbers taken from the line's ledger entity node. An
 * "Entity" placeholder is replaced by the organisation's rate schema number. The map is written
 * back as the formula's new parameter list.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

public class ExcRateFormulaHandler extends AbstractFormulaHandler {

	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
		ParamList params = f.getParamList();

		// Insertion order decides the order of the rebuilt parameters: the formula's own
		// dimensions come first, then the missing scheme dimensions. A repeated dimension keeps
		// its first position but takes the last value given.
		Map<String, String> paramMap = new LinkedHashMap<>(16);
		String[] splitArr;
		for (ParamItem item : params) {
			if (item == null)
				continue;
			splitArr = VFormula.splitDimAndMemb(handelParam(item.getParam()));
			// Parameters that do not split into exactly a dimension and a member are dropped,
			// because the list is cleared below and only map entries are written back.
			if (splitArr.length == 2) {
				paramMap.put(splitArr[0], handelParam(splitArr[1]));
			}
		}
		// The list is emptied here and refilled from the map at the end of the method.
		params.clear();

		// 处理所有维度，如果没有的增补无维度
		SchemeContext _sctx = AdjustFormulaParseHelper.getSctx(_ctx.getModelId());
		// computeIfAbsent only fills dimensions the formula left out, so explicit members are
		// never overwritten by the current-entry defaults.
		_sctx.getDimensions().forEach(dim -> {
			paramMap.computeIfAbsent(dim.getShortnum(),
					key -> getCurEntryDimMemStr(_ctx, _sctx, line, dim.getShortnum()));
		});

		// 取台账实体节点
		IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(_ctx.getModelId()),
				"Entity", line.getOrgId());

		String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());

		String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());

		String entityNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());

		String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());

		String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());

		// The converted year and period replace the raw members, and the entity branch below looks
		// up its members by these converted numbers.
		Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(),
				_ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), fyNum, periodNum);
		fyNum = yearAndPeriod.p1;
		periodNum = yearAndPeriod.p2;

		paramMap.put(DimTypesEnum.YEAR.getShortNumber(), fyNum);
		paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), periodNum);
		// The process member goes through the same token resolution as the currency. The PROCESS
		// default "CURENTITYEC" therefore becomes the ledger entity's own currency number.
		paramMap.put(DimTypesEnum.PROCESS.getShortNumber(), dealCurrency(processNum, orgNode));
		paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), dealCurrency(currencyNum, orgNode));
		
		// "Entity" is the default that getCurEntryDimMemStr gives an omitted entity dimension, and
		// it can also be written explicitly. Here it stands for the rate schema that applies to
		// the organisation unit held in the context.
		if ("Entity".equals(entityNum)) {
			String modelNumber = MemberReader.findModelNumberById(_ctx.getModelId());
			IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelNumber,yearAndPeriod.p1);
			IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelNumber,yearAndPeriod.p2);
			ModelRate modelRate = ExchangeQueryHelper.getModeRate(
					new BaseData(_ctx.getModelId(), _ctx.getScenarioId(), fyMember.getId(), periodMember.getId()));
			RateSchema rateSchema = modelRate.getRateSchemaByOrgNum((String)_ctx.getProperty("orgUnitNumber"));
			// The empty-schema sentinel is compared by reference and maps to an empty number, so
			// it takes the fallback below.
			String rateSchemaNumber = RateSchema.EMPTY_RATE_SCHEMA == rateSchema ? "" : rateSchema.getRateSchemaNumber();
			// Both an empty number and the not-found node's number fall back to the preset rate
			// schema member "RatePreset".
			if (StringUtils.isEmpty(rateSchemaNumber)
					|| IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(rateSchemaNumber)) {
				rateSchemaNumber = "RatePreset";
			}
			paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), rateSchemaNumber);
		}
		// Each entry becomes one parameter of the form "shortnum.member", for example "C.CNY".
		paramMap.forEach((dimShortNum, memNum) -> params.add(new ParamItem(dimShortNum + '.' + memNum)));
	}

	/**
	 * 处理货币
	 * @param currencyNum 币别或过程成员编码
	 * @param orgNode 台账实体所在节点
	 * @return 币别编码
	 */
	private String dealCurrency(String currencyNum,IDNumberTreeNode orgNode){
		// A member containing CURENTITYEC resolves to the ledger entity node's own currency. Any
		// other member that contains neither token is returned unchanged.
		if (currencyNum.contains("CURENTITYEC")) {
			return orgNode.getCurrency();
		}
		// CURENTITYPC takes the currency of the entity's parent node. A missing parent or an empty
		// parent currency is logged and stops the calculation with a KDBizException.
		if (currencyNum.contains("CURENTITYPC")) {
			if (orgNode.getParent() != null && StringUtils.isNotEmpty(orgNode.getParent().getCurrency()))
				return orgNode.getParent().getCurrency();
			else{
				log.error(String.format("ExcRateFormula CURENTITYPC for orgNode [%s] parent Node currency is empty!", orgNode.getLongNumber()));
				throw new KDBizException(String.format("ExcRateFormula CURENTITYPC for orgNode [%s] parent Node currency is empty!", orgNode.getLongNumber()));
			}
		}
		return currencyNum;
	}

	/**
	 * 获取当前维度成员，参照$Cur分录维度行为
	 * 
	 * @param ctx
	 * @param _sctx
	 * @param line
	 * @param dimShortNum
	 * @return
	 */
	private String getCurEntryDimMemStr(ICalContext ctx, SchemeContext _sctx, CalcLine line,
			String dimShortNum) {
		// 维度不一定为已有维度，故优先匹配基础维度后，然后根据维度系统简码
		DimTypesEnum dimTypesEnum = DimTypesEnum.getDimTypesEnumByShowNumber(dimShortNum);
		// Base dimension types get fixed defaults or values from the context. For example,
		// intercompany gets "ICNone" and change type gets "EndingBalance".
		if (dimTypesEnum != null) {
			switch (dimTypesEnum) {
			case ENTITY:
				return "Entity";
			case PERIOD:
				return ctx.getPeriod();
			case CURRENCY:
				return getDefaultCurrency(ctx, line);
			case YEAR:
				return ctx.getYear();
			case SCENARIO:
				return ctx.getScenario();
			case PROCESS:
				return "CURENTITYEC";
			case CHANGETYPE:
				return "EndingBalance";
			case MYCOMPANY:
				return "MCNone";
			case DATASORT:
				return "Actual";
			case INTERCOMPANY:
				return "ICNone";
			case MULTIGAAP:
				return "MGNone";
			case AUDITTRIAL:
				return "ATNone";
			// Other base types, like short numbers with no base type, become the scheme
			// dimension's short number plus "None". For example, "X1" becomes "X1None".
			default:
				Dimension dim = _sctx.getDimensionByShortNum(dimShortNum);
				if (dim != null)
					return dim.getShortnum() + "None";
			}
		} else {
			Dimension dim = _sctx.getDimensionByShortNum(dimShortNum);
			if (dim != null)
				return dim.getShortnum() + "None";
		}
		// An empty string is returned when the short number matches no scheme dimension.
		return "";
	}

	@Override
	public String getName() {
		return "EXCRATE";
	}

	/**
	 * 获取当前分录默认币别
	 * 
	 * @param ctx
	 * @param line
	 * @return
	 */
	private String getDefaultCurrency(ICalContext ctx, CalcLine line) {
		// For an org-relation process, the currency comes from the line's unit org node. Otherwise
		// the currency comes from the entity member found by the line's org id, translated for the
		// process with "DC".
		if (OrgRelaProcessMembPool.isRelaProcess(line.getTmp().getProcess())){
			IDNumberTreeNode unitOrgTreeNode = line.getUnitOrgTreeNode();
			if(unitOrgTreeNode!=null&&unitOrgTreeNode!=IDNumberTreeNode.NotFoundTreeNode)
				return unitOrgTreeNode.getCurrency();
		}else{
			IDNumberTreeNode lineOrgNode = MemberReader.findEntityMemberById(ctx.getModelId(), LongUtil.toLong(line.getOrgId()));
			if(lineOrgNode!=IDNumberTreeNode.NotFoundTreeNode)
				return TransMemberUtil.getTransOrgAndCurbyOrgId(lineOrgNode, ctx.getModelId(), line.getTmp().getProcess(), "DC").p2;
		}

		// An empty string is returned when no org node is found.
		return "";
	}

}
