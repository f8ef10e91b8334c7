/*
 * Prepares V-function formulas in investment sheets for calculation. When the line carries a last
 * period, dealFormula evaluates each parameter, collects its dimension names and appends a period
 * parameter if none was given. dealBeforeCalFormula turns the parameter list into an ordered
 * dimension-to-member map and fills each scheme dimension that lacks a member with a default. It
 * then resolves entity, currency, intercompany, my-company, year and period through helper
 * services, using the line's holder, invest and unit. Finally it drops the FS and RC control keys,
 * rebuilds the list as "dim.member" items and records the entity/process/currency triple in the
 * context's convert parameters.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // Lines without a last period pass through unchanged.
        if (StringUtils.isNotEmpty(line.getLastPeriod4V())) {
            FunctionExpr fe = (FunctionExpr) expr;
            List<Object> params = fe.getParameters();
            Set<String> dimSet = new HashSet<>(16);
            for (Object param : params) {
                if (param != null) {
                    // Each parameter is evaluated with engineExpr, cleaned by handelParam and
                    // split. Only a two-part result names a dimension.
                    String[] splitArr = VFormula.splitDimAndMemb(handelParam(engineExpr(ctx, line, (Expression) param).toString()));
                    if (splitArr.length == 2) {
                        dimSet.add(handelParam(splitArr[0]));
                    }
                }
            }

            // 增加期间维度
            if (!dimSet.contains(DimTypesEnum.PERIOD.getShortNumber())) {
                // The added parameter is the period short number and the last period joined with a
                // dot.
                params.add(new StringExpr(DimTypesEnum.PERIOD.getShortNumber() + "." + line.getLastPeriod4V()));
            }
        }
        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula formula, InvCalcLine line) {
        // 解析公式参数为维度-成员映射
        Map<String, String> paramMap = new LinkedHashMap<>(formula.getParamList().size());
        for (int i = 0; i < formula.getParamList().size(); i++) {
            String[] spiltStr = VFormula.splitDimAndMemb(formula.getParamList().get(i).toString());
            if (spiltStr.length == 2) {
                paramMap.put(handelParam(spiltStr[0]), handelParam(spiltStr[1]));
            }
        }
        // 设置默认成员
        SchemeContext dimContext = (SchemeContext) ThreadCache.get("SchemeContext_" + _ctx.getModelId(), () -> SchemeContext.getInstance(_ctx.getModelId()));
        for (Dimension dim : dimContext.getDimensions()) {
            // Only dimensions missing from the formula get a default. An empty default is still
            // stored, because "" is not null.
            paramMap.computeIfAbsent(dim.getShortnum(), (String shortNum) -> getDefaultDimMem(_ctx, dim, line));
        }

        // 处理主体
        String entityNum = paramMap.getOrDefault(DimTypesEnum.ENTITY.getShortNumber(), "");
        String icNum = paramMap.get(DimTypesEnum.INTERCOMPANY.getShortNumber());
        String mcNum = paramMap.get(DimTypesEnum.MYCOMPANY.getShortNumber());
        String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
        String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
        String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
        // FS and RC are control values, not dimensions, and are removed before the list is
        // rebuilt.
        String fgConfig = paramMap.get("FS");
        // 关联合并体系配置
        List<Long> relaCslConfigPks = resolveRelaCslConfig(_ctx.getModelId(), paramMap.get("RC"));

        // EIRpt 按 IRpt 取数
        if ("EIRpt".equalsIgnoreCase(processNum)) {
            processNum = "IRpt";
            paramMap.put(DimTypesEnum.PROCESS.getShortNumber(), processNum);
        }

        // An entity number containing "_" is kept as written, with no special-sign or parent
        // resolution.
        if (StringUtils.isNotEmpty(entityNum) && !entityNum.contains("_")) {
            IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(_ctx.getCubeNumber(), "Entity", line.getUnitId());

            // This is checked before getEntityNumBySpecialSign replaces the sign with a real
            // number.
            boolean isInvestOrg = "INVESTORG".equalsIgnoreCase(entityNum) || "$INVESTORG".equalsIgnoreCase(entityNum);
            entityNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), entityNum);
            // 直接上级、同上级
            if (StringUtils.isEmpty(fgConfig)) {
                // Without FS, an entity equal to the holder or the invest gets the common-parent
                // code; any other entity gets the direct-superior code.
                fgConfig = entityNum.equals(line.holder) || entityNum.equals(line.invest) ?
                        InvFsfetchType.COMMON_PARENT.getCode() : InvFsfetchType.DIRECT_SUPER.getCode();
            }

            // 投资单位：取控股公司，未找到时取被投资单位
            if (isInvestOrg || (line.isFromSpread() && StringUtil.equals(entityNum, line.invest))) {
                // With no RC schemes, the unit node's own cslscheme.id is the only scheme tried.
                // The first non-empty holding company ends the loop, and an empty result falls
                // back to invest.
                for (Long cslId : relaCslConfigPks.isEmpty() ?
                        Collections.singletonList((Long) unitNode.getProperty("cslscheme.id")) : relaCslConfigPks) {
                    entityNum = InvestServiceHelper.searchCtrlHoldingCompany(_ctx.getModelId(), cslId,
                            _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), line.invest);
                    if (!StringUtils.isEmpty(entityNum))
                        break;
                }
                entityNum = StringUtils.isEmpty(entityNum) ? line.invest : entityNum;
            }

            if (StringUtils.isEmpty(entityNum))
                throw new KDBizException("handleVOrgSpecParam : not found orgNum");

            // Parent lookups run only for processes the pool marks as relation processes. FS is
            // matched with contains, so a config holding both codes takes the common-parent path.
            if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                /** 包含同上级，走同上级取值 */
                if (fgConfig.contains(InvFsfetchType.COMMON_PARENT.getCode())) {
                    // A model parameter picks the new or old common-parent search. Only the old
                    // one also receives holder and invest.
                    if (ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isUseNewCommonParentCal")) {
                        entityNum = InvestServiceHelper.searchNewCommonParent(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(),
                                line.getUnitId(), entityNum);
                    } else {
                        entityNum = InvestServiceHelper.searchOldCommonParent(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(),
                                line.getUnitId(), line.holder, line.invest, entityNum);
                    }
                } else {
                    /** 不包含同上级，直接上级 */
                    entityNum = InvestServiceHelper.searchDirectParent(_ctx.getModelId(), _ctx.getScenarioId(),
                            _ctx.getYearId(), _ctx.getPeriodId(), line.getUnitId(), entityNum, relaCslConfigPks);
                }
            }
        }
        // The entity is written back even when unchanged, for example in the "_" case.
        paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), entityNum);

        IDNumberTreeNode unitOrgNode = BcmThreadCache.findNodeById(_ctx.getCubeNumber(), "Entity", line.getUnitId());
        IDNumberTreeNode detailOrgNode = BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), "Entity", entityNum);
        // 处理币种
        currencyNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), line.getUnitId(), currencyNum, line, relaCslConfigPks);
        currencyNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode, detailOrgNode, line.getProcess(), currencyNum);

        paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), currencyNum);

        // 处理内部交易
        if (paramMap.containsKey(DimTypesEnum.INTERCOMPANY.getShortNumber())) {
            icNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), icNum);
            paramMap.put(DimTypesEnum.INTERCOMPANY.getShortNumber(), icNum);
        }

        // 处理本方公司
        if (paramMap.containsKey(DimTypesEnum.MYCOMPANY.getShortNumber())) {
            mcNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), mcNum);
            paramMap.put(DimTypesEnum.MYCOMPANY.getShortNumber(), mcNum);
        }

        // 处理日期维度
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), fyNum, periodNum);
        paramMap.put(DimTypesEnum.YEAR.getShortNumber(), yearAndPeriod.p1);
        paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), yearAndPeriod.p2);


        // The parameter list is cleared and refilled in map order as "dim.member" items.
        formula.getParamList().clear();
        paramMap.remove("FS");
        paramMap.remove("RC");
        paramMap.forEach((k, v) -> formula.getParamList().add(new ParamItem(packDimAndMemb(k, v))));

        // The key is the comma-joined triple, e.g. "A,IRpt,C"; an equal triple overwrites the same
        // entry.
        _ctx.getConvertParam().put(String.join(",", entityNum, processNum, currencyNum), Tuple.create(entityNum, processNum, currencyNum));
    }

    @SuppressWarnings("unchecked")
    private List<Long> resolveRelaCslConfig(long modelId, String relaCslConfig) {
        // A blank RC value yields an empty list, which makes callers fall back to the unit's own
        // scheme.
        List<Long> relaCslConfigList = new ArrayList<>(16);
        if (!StringUtils.isEmpty(relaCslConfig)) {
            // The thread cache key does not include the model. The global temporary cache behind
            // it is keyed per model.
            Map<String, Long> cslNum2PkMap = (Map<String, Long>) ThreadCache.get("cslNum2PkMap",
                    () -> (Map) GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemporaryCache).getOrLoad("cslNum2PkMap_" + modelId, () -> {
                        // Loads every consolidation scheme of the model as a number-to-id map.
                        return (Map) QueryServiceHelper.query("bcm_cslscheme", "id,number",
                                new QFilter[]{new QFilter("model", "=", modelId)}, null, -1)
                                .stream().collect(Collectors.toMap(p -> p.getString("number"), p -> p.getLong("id")));
                    }));
            // The split is on a literal pipe, and unknown numbers are skipped. For example, "A|B"
            // with only A known yields one id.
            for (String cslNum : relaCslConfig.split("\\|")) {
                if (cslNum2PkMap.containsKey(cslNum))
                    relaCslConfigList.add(cslNum2PkMap.get(cslNum));
            }
        }
        return relaCslConfigList;
    }

    String getDefaultDimMem(ICalContext _ctx, Dimension dim, InvCalcLine line) {
        // A null type means the short number matches no standard dimension.
        DimTypesEnum dimType = DimTypesEnum.getDimTypesEnumByShowNumber(dim.getShortnum());
        String modelNum = MemberReader.findModelNumberById(_ctx.getModelId());
        if (dimType != null) {
            switch (dimType) {
                case PERIOD:
                    return BcmThreadCache.findNodeById(modelNum, "Period", _ctx.getPeriodId()).getNumber();
                // The default currency is the number of the unit's own Entity node.
                case CURRENCY:
                    return BcmThreadCache.findNodeById(modelNum, "Entity", line.getUnitId()).getNumber();
                case SCENARIO:
                    return BcmThreadCache.findNodeById(modelNum, "Scenario", _ctx.getScenarioId()).getNumber();
                case YEAR:
                    return BcmThreadCache.findNodeById(modelNum, "Year", _ctx.getYearId()).getNumber();
                case DATASORT:
                    return "Actual";
                case PROCESS:
                    return "Rpt";
                case INTERCOMPANY:
                    return "ICNone";
                case MYCOMPANY:
                    return "MCNone";
                case MULTIGAAP:
                    return "PRCGAAP";
                case AUDITTRIAL:
                    return "ATTotal";
                default:
                    break;
            }
        } else if (!dim.isIssys()) {
            return dim.getShortnum() + "None";
        }
        return "";
    }

    public static String packDimAndMemb(String dim, String memb) {
        // The char '.' is appended as text, giving "dim.memb".
        return dim + '.' + memb;
    }

    @Override
    public String getName() {
        return "V";
    }

}
