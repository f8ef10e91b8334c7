/*
 * Prepares EXCRATE investment formulas, whose arguments pair a dimension with a member, for
 * calculation. dealFormula leaves the expression as it is, so the work happens in
 * dealBeforeCalFormula. That method reads the arguments into an ordered map keyed by dimension
 * short number and fills every other dimension of the model with a default member. It then
 * resolves process and currency through InvestFormulaParseHelper, converts year and period, and
 * swaps the placeholder entity for the unit's rate schema number. The parameter list is then
 * rebuilt from the map.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateSchema;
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
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * @Description (插件, 查询率套汇率值, 投资公式。)
 */

public class ExcRateFormulaHandler extends VFormulaHandler {


    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // The expression is not walked here; its arguments are handled only in
        // dealBeforeCalFormula.
        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {
        // Only arguments that split into exactly two parts enter the map. If a dimension appears
        // twice, the later member wins but the key keeps its first position.
        Map<String, String> paramMap = new LinkedHashMap<>(f.getParamList().size());
        for (int i = 0; i < f.getParamList().size(); i++) {
            String[] spiltStr = VFormula.splitDimAndMemb(f.getParamList().get(i).toString());
            if (spiltStr.length == 2) {
                paramMap.put(handelParam(spiltStr[0]), handelParam(spiltStr[1]));
            }
        }
        // The model's SchemeContext is cached per thread under a key built from the model id, so
        // repeated formulas reuse one instance.
        SchemeContext dimContext = (SchemeContext) ThreadCache.get("SchemeContext_" + ctx.getModelId(), () -> SchemeContext.getInstance(ctx.getModelId()));
        for (Dimension dim : dimContext.getDimensions()) {
            // computeIfAbsent keeps members given in the formula and only adds defaults for
            // dimensions it did not name, appended after them in scheme order.
            paramMap.computeIfAbsent(dim.getShortnum(), key -> getDefaultDimMem(ctx, dim, line));
        }

        String entityNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
        String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());

        IDNumberTreeNode unitOrgNode = BcmThreadCache.findNodeById(ctx.getCubeNumber(), "Entity", line.getUnitId());
        IDNumberTreeNode detailOrgNode = BcmThreadCache.findNodeById(ctx.getCubeNumber(), "Entity", line.getExcuteOrgId());

        // Process and currency go through the same two steps. First, special signs are resolved
        // for the unit and the context period. Then getTransOrgAndCurbyOrgId is applied with the
        // unit node, the executing-org node and the line's process.
        processNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), line.getUnitId(), processNum, line, null);
        processNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode, detailOrgNode, line.getProcess(), processNum);
        paramMap.put(DimTypesEnum.PROCESS.getShortNumber(), processNum);

        currencyNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), line.getUnitId(), currencyNum, line, null);
        currencyNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode, detailOrgNode, line.getProcess(), currencyNum);
        paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), currencyNum);

        String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
        String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
        // Year and period are converted together against the context's model, scenario, year and
        // period ids, and the results replace both map entries.
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), fyNum, periodNum);
        paramMap.put(DimTypesEnum.YEAR.getShortNumber(), yearAndPeriod.p1);
        paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), yearAndPeriod.p2);
        // The member Entity, which getDefaultDimMem supplies when the formula names no entity, is
        // replaced by the rate schema the model assigns to the unit org for the converted year and
        // period.
        if ("Entity".equals(entityNum)) {
            String modelNumber = MemberReader.findModelNumberById(ctx.getModelId());
            IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelNumber, yearAndPeriod.p1);
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelNumber, yearAndPeriod.p2);
            ModelRate modelRate = ExchangeQueryHelper.getModeRate(new BaseData(ctx.getModelId(), ctx.getScenarioId(), fyMember.getId(), periodMember.getId()));
            RateSchema rateSchema = modelRate.getRateSchemaByOrgNum(unitOrgNode.getNumber());
            String rateSchemaNumber = RateSchema.EMPTY_RATE_SCHEMA == rateSchema ? "" : rateSchema.getRateSchemaNumber();
            // With no schema, an empty number or the not-found node's number, the member falls
            // back to RatePreset.
            if (StringUtils.isEmpty(rateSchemaNumber) || IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(rateSchemaNumber)) {
                rateSchemaNumber = "RatePreset";
            }
            paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), rateSchemaNumber);
        }
        // The list is rebuilt in map order, so dimensions named in the formula keep their leading
        // positions.
        f.getParamList().clear();
        paramMap.forEach((k, v) -> f.getParamList().add(new ParamItem(packDimAndMemb(k, v))));
    }


    /**
     * System dimensions get fixed default members, or the context's year, period and scenario. A
     * system short number that DimTypesEnum does not match, or a type not listed, gives an empty
     * string. Any other dimension gets its short number plus None, e.g. CostCenter gives
     * CostCenterNone.
     */
    @Override
    String getDefaultDimMem(ICalContext ctx, Dimension dim, InvCalcLine line) {
        if (dim.isIssys()) {
            DimTypesEnum dimType = DimTypesEnum.getDimTypesEnumByShowNumber(dim.getShortnum());
            if (dimType == null) {
                return "";
            }
            switch (dimType) {
                case ENTITY:
                    return "Entity";
                case PERIOD:
                    return ctx.getPeriod();
                case CURRENCY:
                    return "DC";
                case YEAR:
                    return ctx.getYear();
                case SCENARIO:
                    return ctx.getScenario();
                case PROCESS:
                    return "Rpt";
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
                default:
                    return "";
            }

        } else {
            return dim.getShortnum() + "None";
        }
    }

    @Override
    public String getName() {
        return "EXCRATE";
    }


}
