/*
 * Replaces placeholder members in investment formulas with real entity and currency numbers for
 * one shareholder and investee pair. The caller must run initEvn first, since it builds the
 * investment context that later lookups read. execCalculate picks a handler from the enum named by
 * the first parameter. Every handler reads the shareholder from parameter 1 and the investee from
 * parameter 2. It then calls getEntityNumBySpecialSign or getCurrencyNumBySpecialSign and stores
 * either a value or an exception on the formula. The controlling holding company scheme is built
 * lazily and then reused for the rest of the run.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.inv.Inv_SpecExprFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.fel.enums.Inv_SpecExprEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvSpecExprCalculate extends AbstractCalculate<Inv_SpecExprFormula> {
    /**
     * 持有单位
     */
    public static final String HOLDERORG = "$HOLDERORG";
    /**
     * 被投资单位（或其控股公司）
     */
    public static final String INVESTORG = "$INVESTORG";
    /**
     * 被投资单位币种
     */
    public static final String INVESTORGEC = "$INVESTORGEC";
    /**
     * 被投资单位在合并节点下的父节点币种
     */
    public static final String INVESTORGPC = "$INVESTORGPC";
    /**
     * 持有单位币种
     */
    public static final String HOLDERORGEC = "$HOLDERORGEC";
    /**
     * 持有单位在合并节点下的父节点币种
     */
    public static final String HOLDERORGPC = "$HOLDERORGPC";
    /**
     * 合并节点币种
     */
    public static final String COMMONORGEC = "$COMMONORGEC";

    /**
     * Holds the model, scenario, year and period ids of the calculation, plus the merge org and
     * consolidation scheme read from the context properties "orgId" and "cslscheme".
     */
    private InvestFormulaContext invCtx;
    /**
     * Stays null until getCtrlPoolScheme first needs it.
     */
    private CtrlHoldingCompanyScheme ctrlPoolScheme;

    @Override
    public void initEvn(ICalContext ctx, List<Inv_SpecExprFormula> formulas) {
        // super.initEvn runs first because it sets _ctx, which the ids below are read from.
        super.initEvn(ctx, formulas);
        invCtx = new InvestFormulaContext(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId());
        invCtx.setMergeOrgId((Long) _ctx.getProperty("orgId"));
        invCtx.setCslschemeId((Long) _ctx.getProperty("cslscheme"));
    }

    @Override
    protected void execCalculate(List<Inv_SpecExprFormula> formulas) {
        for (Inv_SpecExprFormula f : formulas) {
            // Formulas that already failed are skipped, and a first parameter that matches no enum
            // leaves the formula with neither a value nor an exception.
            if (f.hasException())
                continue;
            ParamList paramList = f.getParamList();
            if (paramList.isEmpty()) {
                f.setException(new KDBizException("paramList can not be empty"));
                continue;
            }
            Inv_SpecExprEnum specExprEnum = Inv_SpecExprEnum.searchEnumByType(paramList.get(0).toString());
            if (specExprEnum == null)
                continue;
            switch (specExprEnum) {
                case SPEC_V_ORG_PROCESS_PARM: {
                    handleVOrgProcessSpecParam(f);
                    continue;
                }
                case SPEC_CURRENCY_PARM: { // [被投资单位所在合并机构的币种，被投资单位所在合并机构的币种版本]
                    handleVCurrencySpecParam(f);
                    continue;
                }
                case SPEC_ORG_PARM: { // [被投资单位在控股公司单位的成员字句]
                    handleOrgSpecParam(f);
                    continue;
                }
                case SPEC_JL_DIM_PARM: { // [被投资单位在控股公司单位的轧差维度]
                    handleJLSpecParam(f);
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Rewrites a comma-separated dimension clause, such as an offset dimension list, so that
     * placeholders become real members and omitted scenario, year and period are filled from the
     * context.
     */
    private void handleJLSpecParam(Inv_SpecExprFormula f) {
        String shareHolder = f.getParamList().get(1).toString(),
                investOrg = f.getParamList().get(2).toString(),
                dimensionParam = InvestFormulaParseHelper.handelParam(f.getParamList().get(3));
        Map<String, String> dim2ValMap = new LinkedHashMap<>(16);
        Map<String, String[]> dim2ScopeMap = new LinkedHashMap<>(16);
        for (String p : dimensionParam.split(",")) {
            // A two-part item is dimension and member; a four-part item keeps the member at index
            // 2 and is stored whole, so its other parts can be rebuilt around the resolved member.
            String[] dimAndMemb = GetJLEntryFormula.splitDimAndMemb(p);
            switch (dimAndMemb.length) {
                case 2:
                    dim2ValMap.put(InvestFormulaParseHelper.handelParam(dimAndMemb[0]), InvestFormulaParseHelper.handelParam(dimAndMemb[1]));
                    break;
                case 4:
                    dim2ValMap.put(InvestFormulaParseHelper.handelParam(dimAndMemb[0]), InvestFormulaParseHelper.handelParam(dimAndMemb[2]));
                    dim2ScopeMap.put(InvestFormulaParseHelper.handelParam(dimAndMemb[0]), dimAndMemb);
                    break;
                // Any other part count rejects the whole clause, and no value is set.
                default:
                    f.setException(new InvalidParamException(String.format(
                            ResManager.loadKDString("无效参数“%s”。", "GetJLEntryCalculate_2",
                                    "fi-bcm-business"), p)));
                    return;
            }
        }

        // computeIfAbsent fills missing scenario, year and period from the context, and appends
        // them after the dimensions the clause gave, because the map keeps insertion order.
        String scene = dim2ValMap.computeIfAbsent(DimTypesEnum.SCENARIO.getShortNumber(), ignored -> _ctx.getScenario());
        String year = dim2ValMap.computeIfAbsent(DimTypesEnum.YEAR.getShortNumber(), ignored -> _ctx.getYear());
        String period = dim2ValMap.computeIfAbsent(DimTypesEnum.PERIOD.getShortNumber(), ignored -> _ctx.getPeriod());
        String processNum = dim2ValMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String curNum = dim2ValMap.get(DimTypesEnum.CURRENCY.getShortNumber());

        // Year and period are converted relative to the context's ids; p1 becomes the year and p2
        // the period.
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(),
                _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(),
                year, period);
        dim2ValMap.put(DimTypesEnum.YEAR.getShortNumber(), yearAndPeriod.p1);
        dim2ValMap.put(DimTypesEnum.PERIOD.getShortNumber(), yearAndPeriod.p2);

        String orgNum = dim2ValMap.get(DimTypesEnum.ENTITY.getShortNumber());
        // The entity is written even when the clause did not name one, whereas intercompany and
        // my-company are replaced only when present.
        dim2ValMap.put(DimTypesEnum.ENTITY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, false));

        if (dim2ValMap.containsKey(DimTypesEnum.INTERCOMPANY.getShortNumber())) {
            String icNum = dim2ValMap.get(DimTypesEnum.INTERCOMPANY.getShortNumber());
            dim2ValMap.put(DimTypesEnum.INTERCOMPANY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, icNum, false));
        }

        if (dim2ValMap.containsKey(DimTypesEnum.MYCOMPANY.getShortNumber())) {
            String mcNum = dim2ValMap.get(DimTypesEnum.MYCOMPANY.getShortNumber());
            dim2ValMap.put(DimTypesEnum.MYCOMPANY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, mcNum, false));
        }

        // The currency placeholder is resolved first and then translated through the process. That
        // translation uses the entity number after
        // placeholder substitution. On failure the exception is recorded, but the string is still
        // built and set.
        try {
            curNum = getCurrencyNumBySpecialSign(shareHolder, investOrg, curNum);
            curNum = TransMemberUtil.getTransOrgAndCurbyOrgId(
                    BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), "Entity", dim2ValMap.get(DimTypesEnum.ENTITY.getShortNumber())),
                    _ctx.getModelId(),
                    processNum,
                    curNum
            ).p2;
            dim2ValMap.put(DimTypesEnum.CURRENCY.getShortNumber(), curNum);
        } catch (Exception t) {
            f.setException(t);
        }
        // Members containing "." are bracketed, so a pair with member a.b is written as dim.[a.b];
        // four-part items are joined with their index 2 replaced by the resolved member.
        StringJoiner sj = new StringJoiner(",");
        dim2ValMap.forEach((k, v) -> {
            String[] dimScope = dim2ScopeMap.get(k);
            v = v.contains(".") ? "[" + v + "]" : v;
            if (dimScope != null && dimScope.length >= 4) {
                dimScope[2] = v;
                sj.add(String.join(".", dimScope));
            } else {
                sj.add(k + "." + v);
            }
        });
        f.setValue(sj.toString());
    }

    // [被投资单位在控股公司单位的成员字句]
    private void handleOrgSpecParam(Inv_SpecExprFormula f) {
        String shareHolder = f.getParamList().get(1).toString(),
                investOrg = f.getParamList().get(2).toString(),
                orgNum = f.getParamList().get(3).toString();
        orgNum = orgNum.substring(orgNum.indexOf(".") + 1);
        f.setValue(getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, false));
    }

    // [被投资单位所在合并机构的币种，被投资单位所在合并机构的币种版本]
    private void handleVCurrencySpecParam(Inv_SpecExprFormula f) {
        String shareHolder = f.getParamList().get(1).toString(),
                investOrg = f.getParamList().get(2).toString(),
                curNum = f.getParamList().get(3).toString().replace("C.", "").replace("BP.", "");
        try {
            f.setValue(getCurrencyNumBySpecialSign(shareHolder, investOrg, curNum));
        } catch (Exception t) {
            f.setException(t);
        }
    }

    private void handleVOrgProcessSpecParam(final Inv_SpecExprFormula f) {
        String shareHolder = f.getParamList().get(1).toString(),
                investOrg = f.getParamList().get(2).toString(),
                curNum = f.getParamList().get(3).toString().replace("BP.", ""), // BS_Process
                version = f.getParamList().get(4).toString(),
                orgNum = f.getParamList().get(5).toString().replace("E.", "");
        // A number containing "_" is returned as given, with no placeholder lookup.
        if (orgNum.contains("_")) {
            f.setValue(orgNum);
            return;
        }
        // Passing true lets an investee be replaced by its controlling holding company when the
        // scheme finds one.
        orgNum = getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, true);
        if (StringUtils.isEmpty(orgNum))
            f.setException(new KDBizException("handleVOrgSpecParam : not found orgNum"));
        else
            f.setValue(orgNum);
    }

    /**
     * Maps a currency placeholder, with or without its leading "$", to a currency number; an empty
     * input yields "", and any other text is returned unchanged as a literal currency.
     */
    private String getCurrencyNumBySpecialSign(String shareHolder, String investOrg, String curNum) {
        if (StringUtils.isEmpty(curNum))
            return "";
        switch (curNum) {
            case INVESTORGEC: // 被投资单位币种
            case "INVESTORGEC":
                curNum = BcmThreadCache.findMemberByNum(invCtx.getModelNum(), "Entity", investOrg).getCurrency();
                break;
            case INVESTORGPC: // 被投资单位在合并节点下的父节点币种
            case "INVESTORGPC": {
                // Finds the investee node that is in effect under the merge org for the context
                // period and uses its parent's currency; when no node is found, the lookup throws
                // instead of returning a value.
                IDNumberTreeNode investNode = InvestServiceHelper.queryEffectiveOrgNode(invCtx.getModelId(), invCtx.getScenarioId(),
                        invCtx.getFyId(), invCtx.getPeriodId(),
                        invCtx.getMergeOrgId(), investOrg);
                if (investNode == IDNumberTreeNode.NotFoundTreeNode)
                    throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的被投资单位。",
                            "InvSpecExprCalculate_1",
                            "fi-bcm-business"));
                curNum = investNode.getParent().getCurrency();
            }
            break;
            case HOLDERORGEC: // 持有单位币种
            case "HOLDERORGEC":
            // "HOLDEREC" is a further alias for the holder's own currency.
            case "HOLDEREC":
                curNum = BcmThreadCache.findMemberByNum(invCtx.getModelNum(), "Entity", shareHolder).getCurrency();
                break;
            case HOLDERORGPC: // 持有单位在合并节点下的父节点币种
            case "HOLDERORGPC": {
                IDNumberTreeNode holderNode = InvestServiceHelper.queryEffectiveOrgNode(invCtx.getModelId(), invCtx.getScenarioId(),
                        invCtx.getFyId(), invCtx.getPeriodId(),
                        invCtx.getMergeOrgId(), shareHolder);
                if (holderNode == IDNumberTreeNode.NotFoundTreeNode)
                    throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的投资单位。",
                            "InvSpecExprCalculate_2",
                            "fi-bcm-business"));
                curNum = holderNode.getParent().getCurrency();
            }
            break;
            case COMMONORGEC: // 合并节点币种
            case "COMMONORGEC":
                // Uses the merge org loaded through the investment context.
                curNum = invCtx.queryMergeOrg().getCurrency();
                break;
            default:
                break;
        }
        return curNum;
    }

    /**
     * Holder signs, matched case-insensitively as $HOLDERORG or HOLDER, become the shareholder.
     * Investee signs, or the investee's own number, become the investee or, when isChangeCtrlOrg
     * is set and the scheme returns a non-empty number, its controlling holding company. Any other
     * text is returned unchanged.
     */
    private String getEntityNumBySpecialSign(String shareHolder, String investOrg, String orgNum, boolean isChangeCtrlOrg) {
        if (HOLDERORG.equalsIgnoreCase(orgNum) || "HOLDER".equalsIgnoreCase(orgNum)) {
            orgNum = shareHolder;
        } else if (INVESTORG.equalsIgnoreCase(orgNum) || (INVESTORG.substring(1)).equalsIgnoreCase(orgNum) || StringUtil.equals(orgNum, investOrg)) {
            String ctrlOrg = isChangeCtrlOrg ? getCtrlPoolScheme().searchCtrlHoldingCompany(investOrg) : null;
            orgNum = StringUtils.isEmpty(ctrlOrg) ? investOrg : ctrlOrg;
        }
        return orgNum;
    }

    /**
     * Built once from the investment context ids, so it relies on initEvn having run.
     */
    public CtrlHoldingCompanyScheme getCtrlPoolScheme() {
        if (ctrlPoolScheme == null)
            ctrlPoolScheme = new CtrlHoldingCompanyScheme(invCtx.getModelId(),
                    invCtx.getCslschemeId(),
                    invCtx.getScenarioId(),
                    invCtx.getFyId(),
                    invCtx.getPeriodId());
        return ctrlPoolScheme;
    }

    /**
     * No parameter count check is done up front; handlers index the parameters directly, and
     * execCalculate rejects only an empty list.
     */
    @Override
    protected void initFormula() {
    }

}
