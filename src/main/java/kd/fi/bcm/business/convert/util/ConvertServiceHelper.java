/*
 * Provides static entry points for currency conversion of consolidation data and the helpers that
 * work out conversion paths. Each conversion entry point turns member pairs or a ConvertParam into
 * a FixScopeParameter. It wraps that in a context (CvtContext, ReportCvtContext,
 * CvtContext4Adjust, CvtContext4InvElim or GeneratorContext), copies any extra scope entries onto
 * it, and hands it to ConvertService or a convertor, which returns error messages or a result
 * flag. The path helpers decide which currencies an organisation converts between, using
 * auto-convert settings, special rate plans, parent currencies and merge control; convertByPath
 * then runs one conversion per pair of adjacent currencies. The results of
 * getAllConvertTargetCurNumSet and of each per-process conversion are memoised in thread caches,
 * so repeated calls on one thread reuse the first result.
 */
package kd.fi.bcm.business.convert.util;

import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.convert.ConvertService;
import kd.fi.bcm.business.convert.IConvertService;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowCurrPeriodGenYDT;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod;
import kd.fi.bcm.business.convert.convertor.UserDefinedFormulaConvertor;
import kd.fi.bcm.business.convert.ctx.CvtContext;
import kd.fi.bcm.business.convert.ctx.CvtContext4Adjust;
import kd.fi.bcm.business.convert.ctx.CvtContext4InvElim;
import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.ReportCvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.convert.ConvertOrgScopeEnum;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 折算服务辅助类
 */
public class ConvertServiceHelper {

    /**
     * Used only by getAllConvertTargetCurNumSet, to log an organisation that cannot be found or is
     * the root Entity member.
     */
    private static final Log logger = LogFactory.getLog(ConvertServiceHelper.class);

    /**
     * Order in which convert4ProcessSpilt tries processes. Rpt and ADJ are always candidates; the
     * other processes are converted only when the model parameter isConvertOrgRelaProcessMemb is
     * on.
     */
    private static String[] toCvtProcess = {"Rpt", "ADJ", "CADJ", "EOE", "EICA", "EIT", "ECF", "EOther", "EJE", "CCADJ", "DEJE", "DADJ"};

    /**
     * 按折算参数执行折算
     *
     * @param cvtparam 折算参数
     * @return 错误信息
     */
    @SuppressWarnings("deprecation")
    public static Set<String> convert(ConvertParam cvtparam) {

        // The fixed members of the parameter, including the source currency under the currency
        // dimension, become the context scope keyed by dimension type.
        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);
        SimpleVo currency = fixScopeParam.getFixScopeByDimType(DimTypesEnum.CURRENCY);
        // The check runs on both the source member and the target currency. An OC on either side
        // returns one localized message, and no context is built.
        if (Objects.equals("OC", currency.number) || Objects.equals("OC", cvtparam.getCvtCurrency().p2)) {
            // 原币不执行折算
            String msg = String.format(ResManager.loadKDString("原币不执行折算。", "AbstractConvertService_5", "fi-bcm-business"));
            return Sets.newHashSet(msg);
        }
        // Each model and currency Pair holds the id in p1 and the number in p2, so both are
        // swapped into SimpleVo.newOne(number, id).
        ICvtContext ctx = new CvtContext(
                SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1)
                , SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1)
                , fixScopeParam
                , cvtparam.isForceExec()
        );
        // Non-fixed scope entries (dimension number to member numbers) are added after
        // construction, keyed again by the dimension number.
        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
        // The monitoring flag must be on the context before ConvertService is built from it.
        ctx.setNeedMonitorDataStatus(cvtparam.isNeedMonitorDataStatus());
        IConvertService converter = new ConvertService(ctx);

        // The returned set holds the error messages from ConvertService; an empty set means no
        // errors were reported.
        return converter.convert();
    }

    /**
     * 按指定模板执行折算
     *
     * @param template 模板
     * @param cvtparam 折算参数
     * @return 错误信息
     */
    @SuppressWarnings("deprecation")
    public static Set<String> convert(TemplateModel template, ConvertParam cvtparam) {

        // Template overload: it builds a ReportCvtContext bound to the template and passes on
        // neither the monitoring flag nor the force flag of cvtparam.
        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);
        SimpleVo currency = fixScopeParam.getFixScopeByDimType(DimTypesEnum.CURRENCY);
        // Because && binds tighter than ||, this reads as (currency present and OC) or target OC.
        // Unlike the other overload, this returns an empty set with no message.
        if (currency != null && "OC".equals(currency.number) || "OC".equals(cvtparam.getCvtCurrency().p2)) {
            // 原币不执行折算
            return new HashSet<>(0);
        }
        ICvtContext ctx = new ReportCvtContext(
                SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1)
                , SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1)
                , fixScopeParam
                , template
        );
        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
        IConvertService converter = new ConvertService(ctx);

        return converter.convert();
    }


    //region 维护特殊汇率方案

    /**
     * 获取用户自定义汇率方案编码
     */
    @SuppressWarnings("deprecation")
    public static String  getUserDefindedRateNumber( List<Pair<Long, String>> cvtPaths,
                                                   Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene,
                                                   Map<String, String[]> scopeMap,Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter) {
        // Index 0 of cvtPaths is the source currency and index 1 the target, so the list must hold
        // at least two entries.
        Pair<Long, String> cvtCurrency  = Pair.onePair(cvtPaths.get(1).p1,cvtPaths.get(1).p2);
        // No template id is given; the scope is filled from the fixed members below plus scopeMap.
        ConvertParam cvtparam = new ConvertParam(null,cvtCurrency,  model);
        cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
        cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
        cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
        cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
        cvtparam.addFixScope(PresetConstant.CURRENCY_DIM,cvtPaths.get(0).p2,  cvtPaths.get(0).p1);
        // Entries from scopeMap overwrite any scope entries already present under the same
        // dimension number.
        cvtparam.getScope().putAll(scopeMap);
        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);

        // The adjustment context is built without a force flag or monitoring flag.
        ICvtContext ctx = new CvtContext4Adjust(
                SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1)
                , SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1)
                , fixScopeParam
                );
        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
       // The convertor is used only to pick a rate plan number from seqUserDefGroupNotFilter; no
       // conversion is run here.
       UserDefinedFormulaConvertor userDefinedFormulaConvertor = new UserDefinedFormulaConvertor(ctx);

        return userDefinedFormulaConvertor.getConvertRateNumber(seqUserDefGroupNotFilter);
    }

    //endregion 维护特殊汇率方案

    /**
     * 根据货币转换路径进行货币转换
     */
    @SuppressWarnings("deprecation")
    public static Set<String> convertByPath(TemplateModel template, List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        // For a path [A, B, C] this runs A to B and then B to C, each as its own convert(template,
        // ...) call, and merges the messages. A path with fewer than two entries runs nothing.
        Set<String> errorMsgs = new HashSet<>(10);
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            Pair<Long, String> srcCurrency = cvtPaths.get(i);
            Pair<Long, String> cvtCurrency = cvtPaths.get(i + 1);
            // template.getId() is read on every step, so template must not be null here.
            ConvertParam cvtparam = new ConvertParam(template.getId(), cvtCurrency, model);
            cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
            cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
            cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
            cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
            cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency.p2, srcCurrency.p1);
            errorMsgs.addAll(convert(template, cvtparam));
        }
        return errorMsgs;
    }

    //region region 根据指定的环境信息，计算当期数、累计数

    /**
     * 按照基数法则计算YDT\CurrPeriod金额
     *
     * @param entity    单个组织
     * @param fy        单个年成员
     * @param period    单个期间成员
     * @param scenario  单个场景成员
     * @param currency  单个币种成员
     */
    @SuppressWarnings("deprecation")
    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel template,
                                                        Pair<Long, String> model,
                                                        Pair<Long, String> entity,
                                                        Pair<Long, String> fy,
                                                        Pair<Long, String> period,
                                                        Pair<Long, String> scenario,
                                                        Pair<Long, String> currency,
                                                        boolean isNeedMonitorDataStatus) {
        // The scope is built straight from the five member pairs, without going through
        // ConvertParam.
        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));
        // With a null template the constructor without a template is used. The currency pair
        // serves both as the fixed currency member and as the context's target currency.
        GeneratorContext ctx = template == null ? new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(currency.p2, currency.p1), scopeParam) :
                new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(currency.p2, currency.p1), scopeParam, template);
        ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
        // The scenario's input change type decides the direction. YTD input derives current-period
        // amounts, and CurrentPeriods input derives year-to-date amounts.
        if (DChangeTypeEnum.YTD == ctx.getScenarioInputChangType()) { // 按照基数法则计算当期数
            return new LossOrCashFlowYDTGenCurrPeriod(ctx, 1).generate();
        } else if (DChangeTypeEnum.CurrentPeriods == ctx.getScenarioInputChangType()) { // 按照基数法则计算累计数
            return new LossOrCashFlowCurrPeriodGenYDT(ctx, 1).generate();
        }
        // Any other change type, including none, generates nothing and reports false.
        return false;
    }

    /**
     * Overload without a template; it delegates with a null template, so the context is built by
     * the template-less constructor.
     */
    @SuppressWarnings("deprecation")
    public static boolean generateDataOfCurrPeriodOrYDT(Pair<Long, String> model,
                                                        Pair<Long, String> entity,
                                                        Pair<Long, String> fy,
                                                        Pair<Long, String> period,
                                                        Pair<Long, String> scenario,
                                                        Pair<Long, String> currency,
                                                        boolean isNeedMonitorDataStatus) {
        return generateDataOfCurrPeriodOrYDT(null, model, entity, fy, period, scenario, currency, isNeedMonitorDataStatus);
    }

    /**
     * 利润期初带入-带入到期初
     */
    @SuppressWarnings("deprecation")
    public static boolean generateBeginPeriodCarry(TemplateModel template, Pair<Long, String> model,
                                                   Pair<Long, String> entity,
                                                   Pair<Long, String> fy,
                                                   Pair<Long, String> period,
                                                   Pair<Long, String> scenario,
                                                   Pair<Long, String> currency) {
        // Same five-member scope as generateDataOfCurrPeriodOrYDT, but the context gets a null
        // target currency.
        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));
        GeneratorContext ctx = template == null ? new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), null, scopeParam) :
                new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), null, scopeParam, template);
        return new CvtInfluenceConvertor(ctx, false).generate();
    }

    //endregion 根据指定的环境信息，计算当期数、累计数

    /**
     * 获取组织从默认币到父级币种的折算路径，币种一致或不自动折算时返回空路径
     *
     * @param baseData 基础数据
     * @param orgv     组织
     * @return 折算路径
     */
    public static PairList<Long, String> getOrgConvertPath(BaseData baseData, SimpleVo orgv) {
        // modelId limits both currency member lookups below to this model's currency tree.
        Long modelId = baseData.getModel().id;
        // 判断组织是否自动折算
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, orgv);
        // The path is filled in order: the organisation's default currency first, then the
        // parent's currency.
        PairList<Long, String> path = new PairList();

        // When the organisation is not auto-converted, nothing is looked up and the path ends up
        // empty.
        if (isAutoConvert) {// 自动折算，判断与父节点币种是否一致
            // 获取当前组织及父节点的币种
            DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgv.id, baseData.getYear().id, baseData.getPeriod().id);
            String orgECNumber = org.getString("currency.number");
            // An organisation without a default currency raises a business exception instead of
            // returning an empty path.
            if (StringUtils.isEmpty(orgECNumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织 %s 默认币不存在，请维护默认币。", "ConvertServiceHelper_1", "fi-bcm-business"), org.getString("number")));
            }
            // The currency number is resolved to the model's currency dimension member to obtain
            // the member id stored in the path.
            DynamicObject currencyEC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", new QFBuilder()
                    .add("model", "=", modelId)
                    .add("number", "=", orgECNumber)
                    .toArray());
            // When the currency number has no member in this model, a business exception names
            // both the organisation and the currency.
            if (currencyEC == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "币种维度成员不存在组织 %1$s 的默认币 %2$s，请维护币种维度成员。",
                                "ConvertServiceHelper_3", "fi-bcm-business"),
                        org.getString("number"), orgECNumber));
            }
            // The source pair is added before the parent is checked; if no second pair follows,
            // the clear below removes it.
            path.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
            DynamicObject perant = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgv.id, baseData.getYear().id, baseData.getPeriod().id);
            // When the parent has no currency, control falls through to the clear, so the path
            // comes back empty.
            if (perant.getString("currency.number") != null) {
                DynamicObject currencyPC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", new QFBuilder()
                        .add("model", "=", modelId)
                        .add("number", "=", perant.getString("currency.number"))
                        .toArray());
                // Only a parent currency that differs from the organisation's currency completes
                // the two-entry path. Example: an HKD organisation under a CNY parent returns
                // [HKD, CNY].
                if (!currencyEC.getString("number").equals(currencyPC.getString("number"))) {
                    path.addPair(currencyPC.getLong("id"), currencyPC.getString("number"));
                    return path;
                }
            }
        }
        // Reached when auto-convert is off, the parent has no currency, or both currencies match;
        // in each case the caller receives an empty path.
        path.toList().clear();//如果父级和被合并组织币种一致，则合并路径为空
        return path;
    }

    /**
     * 获取组织需要折算到的所有目标币种编码
     */
    public static Set<String> getAllConvertTargetCurNumSet(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        // The cache key concatenates the five ids after a fixed prefix. The lambda below runs only
        // when the thread cache has no value for that key.
        return (Set<String>) ThreadCache.get("getAllConvertCurrencyNumber" + modelId + sceneId + yearId + periodId + orgId, () -> {
            // <"终点币"> 集合
            Set<String> convertCurrencyNumberSet = new HashSet<>(16);
            // 1.指定组织在合并报表期初汇率，拥有几次外币换算。
            // 1.1 获取被合并组织节点
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // An unknown organisation id yields an empty set and an error log entry; no exception
            // is raised.
            if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                logger.error("getAllConvertCurrency: org is not exist, modelId = {}, orgId = {}", modelId, orgId);
                return convertCurrencyNumberSet;
            }
            // The root Entity member has no parent to convert into, so it also yields an empty
            // set.
            if ("Entity".equals(orgNode.getNumber())) {
                logger.error("getAllConvertCurrency: org is Entity, modelId = {}, orgId = {}", modelId, orgId);
                return convertCurrencyNumberSet;
            }
            "Entity".equals(orgNode.getParent().getNumber());
            // 1.2 获取汇率方案
            // 1.2.1先获取所有特殊方案按优先级排序
            QFilter filter = new QFilter("model", "=", modelId);
            // Only plans with status "1" take part in the matching.
            filter.and("status", "=", "1");
            // All fields of bcm_specialrate are selected so that the scenario, effective and
            // entryentity collections and exchangerate.id are available on each plan.
            String selectField = String.join(",", EntityMetadataCache.getDataEntityType("bcm_specialrate").getAllFields().keySet());
            // The plans come back sorted by executionorder descending, so the insertion-ordered
            // map below visits the highest execution order first.
            DynamicObject[] specialRatePlan = BusinessDataServiceHelper.load("bcm_specialrate", selectField, filter.toArray(), "executionorder desc");
            //按优先级分组
            Map<Integer, List<DynamicObject>> specialRatePlanByOrderMap = new LinkedHashMap<>(specialRatePlan.length);
            for (DynamicObject dy : specialRatePlan) {
                Integer execOrder = dy.getInt("executionorder");
                // Plans sharing an execution order are grouped together, and the group keeps its
                // first-seen position in the map.
                List<DynamicObject> list = specialRatePlanByOrderMap.computeIfAbsent(execOrder, k -> new ArrayList<>(10));
                list.add(dy);
            }
            // 获取到组织对应的汇率方案
            DynamicObject targetRatePlan = null;
            // The model's year ids are passed to ConvertDifferenceHandle.isApply along with each
            // plan's effective settings.
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            // 3. 按优先级分别校验汇率方案是否适用当前环境
            outer:
            for (List<DynamicObject> planGroupList : specialRatePlanByOrderMap.values()) {
                // 同一优先级内按id倒序排列
                planGroupList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        // Within one execution order, the plan with the larger id is checked
                        // first.
                        return Long.compare(o2.getLong("id"), o1.getLong("id"));
                    }
                });
                for (DynamicObject ratePlan : planGroupList) {
                    // 4.1校验特殊汇率方案-设置中的场景及年份
                    DynamicObjectCollection effectSettingList = ratePlan.getDynamicObjectCollection("effective");
                    // A plan with a scenario set applies only to that scenario, while an empty
                    // scenario applies to all. A plan whose effective settings do not cover this
                    // year and period is skipped.
                    if ((ratePlan.getDynamicObject("scenario") != null && ratePlan.getDynamicObject("scenario").getLong("id") != sceneId)
                            || !ConvertDifferenceHandle.isApply(yearId, periodId, effectSettingList, yearIdsList)) {
                        continue;
                    }
                    // 4.1如果没有适用范围说明是通用方案
                    DynamicObjectCollection entryEntity = ratePlan.getDynamicObjectCollection("entryentity");
                    // A plan with no range entries applies to every organisation. The first such
                    // plan reached in priority order is taken at once, even when later plans name
                    // this organisation.
                    if (entryEntity.isEmpty()) {
                        // 通用汇率方案，只取最优先的方案，所以跳出
                        targetRatePlan = ratePlan;
                        break outer;
                    }
                    //4.2 校验特殊汇率方案-适用范围成员
                    for (DynamicObject member : entryEntity) {
                        boolean isCustom = member.getDynamicObject("propertyid") != null;
                        // propertyid marks a range entry as custom. The range item expands the
                        // entry's member and range into member numbers, which are collected into
                        // temp for the membership check below.
                        Set<String> temp = new HashSet<>(16);
                        //取出指定范围下的组织
                        new MembRangeItem(member.getDynamicObject("dimension").getString("membermodel")
                                , member.getLong("memberid")
                                , null
                                , RangeEnum.getRangeByVal(member.getInt("membbound"))
                                , isCustom
                                , modelId)
                                .matchItems(c -> temp.add(c.number));
                        // 4.3 只要跟当前正在判断的组织编码有相同的则取该方案
                        if (temp.contains(orgNode.getNumber())) {
                            // 取汇率方案
                            targetRatePlan = ratePlan;
                            break outer;
                        }
                    }
                }
            }
            // A rateOrgId of 0 means no rate organisation was found, and then no target currency
            // is collected. isAutoConvert stays true unless a plan or base formula says otherwise.
            long rateOrgId = 0;
            boolean isAutoConvert = true;
            // Fallback order: first the base conversion formula with scenario 0, then the
            // RatePreset entity member. When neither exists, a business exception is raised.
            if (targetRatePlan == null) {
                // 5.没有找到符合要求的特殊替换，取基础替换方案（scenario的值为“0”）。
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("scenario", "=", 0);
                // The base formula provides both the rate organisation and the auto-convert
                // switch.
                DynamicObject basicRate = BusinessDataServiceHelper.loadSingle("bcm_basecvtformula", "exchangerate.id, isautoconvert", qFilter.toArray());
                if (basicRate != null) {
                    rateOrgId = basicRate.getLong("exchangerate.id");
                    isAutoConvert = basicRate.getBoolean("isautoconvert");
                } else {
                    QFilter defaultRateFilter = new QFilter("model", "=", modelId)
                            .and("number", "=", "RatePreset");
                    DynamicObject ratePreset = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id,number,name", defaultRateFilter.toArray());
                    if (ratePreset == null) {
                        throw new KDBizException(ResManager.loadKDString("组织%s找不到通用汇率方案。",
                                "ConvertServiceHelper_6", "fi-bcm-business", orgNode.getNumber()));
                    }
                    // When the RatePreset member is used, isAutoConvert keeps its default of true.
                    rateOrgId = ratePreset.getLong("id");
                }
            } else {
                // The selected special plan provides both the rate organisation and the
                // auto-convert switch.
                rateOrgId = targetRatePlan.getLong("exchangerate.id");
                isAutoConvert = targetRatePlan.getBoolean("isautoconvert");
            }
            //  5.1 判定当前汇率方案是否启用
            if (rateOrgId > 0L && isAutoConvert) {
                // 5.2 获取被合并组织的聚合节点集合
                IDNumberTreeNode baseOrgNode = orgNode.getBaseTreeNode();
                // Every occurrence of the organisation in the entity tree is checked: the shared
                // copies plus the base node.
                List<IDNumberTreeNode> shareNodes = baseOrgNode.getShareNodes();
                shareNodes.add(baseOrgNode);
                // 5.2.2筛选出当前外币报表中在合并结构内的被合并组织集合
                String yearNumber = MemberReader.findFyMemberById(modelId, yearId).getNumber();
                // The year goes in by number, looked up from yearId, because FilterOrgStructParam
                // takes the year number.
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, sceneId, yearNumber, periodId);
                // Only occurrences that are valid in the merge structure for this scenario, year
                // and period are kept, keyed by node id.
                Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterOrgStructParam, shareNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
                // 5.3 获取汇率组织-被合并组织的合并控制
                Table<String, String, Boolean> isMergeMap = MergeControlHelper.getAllStructInfoForTable(modelId, sceneId, yearId, periodId);
                // 5.4 筛选出被合并组织币种不同于上级且合并控制为合并的组织集合
                for (IDNumberTreeNode shareNode : shareNodes) {
                    // Occurrences outside the effective merge structure add no target currency.
                    if (effectiveOrgMap.containsKey(shareNode.getId())) {
                        IDNumberTreeNode parent = shareNode.getParent();
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, sceneId, yearId, periodId, parent.getId());
                        // Only parents whose merge data source is SIRpt contribute a target
                        // currency.
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        // isMerge is null when no merge control row exists for the parent and
                        // child, and that case counts as merging.
                        Boolean isMerge = isMergeMap.get(parent.getNumber(), shareNode.getNumber());
                        // 【合并控制】默认合并，只有为否才不合并。
                        if (isSIRpt && !Boolean.FALSE.equals(isMerge)) {
                            // The parent's currency is compared with the organisation's own
                            // currency. Example: a HKD organisation appearing under a CNY parent
                            // and a USD parent, both SIRpt and merging, yields {CNY, USD}. A
                            // parent with a null currency is skipped.
                            if (!orgNode.getCurrency().equals(parent.getCurrency()) && parent.getCurrency() != null) {
                                convertCurrencyNumberSet.add(parent.getCurrency());
                            }
                        }
                    }
                }
            }
            // The set has no duplicates, so two parents with the same currency add it only once.
            return convertCurrencyNumberSet;
        });
    }


    /**
     * 根据固定维度项获取组织折算路径
     *
     * @param commonItem 固定维度项
     * @return 折算路径
     */
    public static PairList<Long, String> getOrgConvertPath(FixedItem commonItem) {
        // Any id that is not positive returns an empty path without a database query.
        if ((commonItem.getModelId() <= 0L) || (commonItem.getOrgId() <= 0L) || (commonItem.getScenarioId() <= 0L) || (commonItem.getFyId() <= 0L) || (commonItem.getPeriodId() <= 0L)) {
            return new PairList<>();
        }
        // BaseData is built from the item's model id and its scenario, year and period members,
        // which the path lookup reads.
        BaseData baseData = new BaseData(commonItem.getModel().getId(), commonItem.getScenario(), commonItem.getFy(), commonItem.getPeriod());
        return getOrgConvertPath(baseData, SimpleVo.newOne(commonItem.getOrg()));
    }

    /**
     * 获得指定上下文中自动折算的PC币种编码
     */
    public static Set<String> getAutoPCByOrgNum(String cube, String orgNumber, String sceneNumber, String yearNumber, String periodNumber) {
        // Collects the distinct parent currencies of the organisation's shared tree nodes that are
        // flagged as auto-converted.
        Set<String> currencys = new HashSet<>(8);
        List<SimpleVo> orgVos = new ArrayList<>(16);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(cube, orgNumber);
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {

        }
        // Only the shared nodes returned by getShareNodes are queried; each becomes a number and
        // id pair for the rate query.
        orgNode.getShareNodes().forEach(s -> orgVos.add(SimpleVo.newOne(s.getNumber(), s.getId())));

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(cube, sceneNumber);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(cube, yearNumber);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(cube, periodNumber);
        if (IDNumberTreeNode.NotFoundTreeNode != sceneNode && IDNumberTreeNode.NotFoundTreeNode != yearNode && IDNumberTreeNode.NotFoundTreeNode == periodNode) {

        }
        // BaseData is built here from the cube number and the three member nodes rather than from
        // ids.
        BaseData baseData = new BaseData(cube, sceneNode, yearNode, periodNode);
        // The result maps each organisation id to a pair; only entries whose first value is TRUE
        // contribute a currency.
        Map<Long, Pair<Boolean, Long>> result = ExchangeQueryHelper.queryOrgRate(baseData, orgVos);
        result.forEach((k, v) -> {
            if (Objects.equals(v.p1, Boolean.TRUE)) {
                // The parent's currency is read for the year and period ids of the looked-up
                // nodes, so it can differ between periods.
                DynamicObject parent = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(k, yearNode.getId(), periodNode.getId());
                if (parent.getString("currency.number") != null) {
                    currencys.add(parent.getString("currency.number"));
                }
            }
        });
        return currencys;
    }

    /**
     * 根据货币转换路径进行货币转换，并明确指定模板
     */
    public static Set<String> convertByPath(long templateId, List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        // The template is loaded by id and must exist, because the delegate reads its id for every
        // step.
        return convertByPath(TemplateServiceHelper.getTemplateModelById(templateId), cvtPaths, model, entity, fy, period, scene);
    }

    /**
     * 根据货币转换路径进行货币转换，不指定模板
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        // Defaults: status monitoring on and forced execution on.
        return convertByPath(cvtPaths, model, entity, fy, period, scene, true);
    }

    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, boolean isNeedMonitorDataStatus) {
        // Forced execution defaults to true.
        return convertByPath(cvtPaths, model, entity, fy, period, scene, isNeedMonitorDataStatus, true);
    }

    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, boolean isNeedMonitorDataStatus, boolean isForceExec) {
        Set<String> errorMsg = new HashSet<>(16);
        // Only a path of exactly two currencies is converted. A longer path such as [EC, CNY,
        // USD], a shorter one, or null returns an empty set without running anything.
        if (cvtPaths == null || cvtPaths.size() != 2) {
            return errorMsg;
        }
        Pair<Long, String> srcCurrency = cvtPaths.get(0);
        Pair<Long, String> cvtCurrency = cvtPaths.get(1);
        // No template id is given, so the call below goes through the CvtContext overload of
        // convert.
        ConvertParam cvtparam = new ConvertParam(null, cvtCurrency, model);
        cvtparam.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
        cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
        cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
        cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
        cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
        cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency.p2, srcCurrency.p1);
        // The force flag reaches CvtContext through cvtparam.isForceExec in convert.
        cvtparam.setForceExec(isForceExec);
        errorMsg.addAll(ConvertServiceHelper.convert(cvtparam));
        return errorMsg;
    }

    /**
     * 按过程拆分折算：取指定过程及其明细过程，逐个过程执行折算
     *
     * @param model        模型
     * @param scene        场景
     * @param fy           年份
     * @param period       期间
     * @param entityNum    组织
     * @param process      过程
     * @param cvtCurrency  目标币
     * @return 错误信息
     */
    public static Set<String> convert4ProcessSpilt(Long model, String scene, String fy, String period, String entityNum, String process, String cvtCurrency, boolean isNeedMonitorDataStatus) {
        // These four preset currency numbers are never converted here; an empty set is returned
        // for each of them.
        if ("OC".equals(cvtCurrency) || "PC".equals(cvtCurrency) || "EC".equals(cvtCurrency) || "DC".equals(cvtCurrency)) {
            return new HashSet<>(0);
        }

        // The model id is turned into its number, because the thread-cache member lookups below
        // are keyed by model number.
        String modelNum = MemberReader.findModelNumberById(model);
        // 明细过程
        IDNumberTreeNode processNode = BcmThreadCache.findMemberByNum(modelNum, "Process", process);
        // The process list holds the requested process and all its descendants; it is only read
        // with contains, so duplicates do no harm.
        List<String> detailProcess = processNode.getAllChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList());
        detailProcess.add(process);
        // ERpt or IRpt in the list brings in Rpt, because toCvtProcess lists report data only as
        // Rpt.
        if (detailProcess.contains("ERpt") || detailProcess.contains("IRpt")) {
            detailProcess.add("Rpt");
        }
        if (detailProcess.contains("EJE")) {
            IDNumberTreeNode proNode = BcmThreadCache.findMemberByNum(modelNum, "Process", "EJE");
            if (!proNode.isLeaf()) {
                detailProcess.add("EJE");
            }
        }
        Set<String> errorMsg = new HashSet<>();
        // All five members must resolve in this model; if any is missing, an empty set is returned
        // and nothing is converted.
        IDNumberTreeNode orgNode = BcmThreadCache.findMemberByNum(modelNum, "Entity", entityNum);
        IDNumberTreeNode sceneNode = BcmThreadCache.findMemberByNum(modelNum, "Scenario", scene);
        IDNumberTreeNode fyNode = BcmThreadCache.findMemberByNum(modelNum, "Year", fy);
        IDNumberTreeNode periodNode = BcmThreadCache.findMemberByNum(modelNum, "Period", period);
        IDNumberTreeNode cvtNode = BcmThreadCache.findMemberByNum(modelNum, "Currency", cvtCurrency);
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode || sceneNode == IDNumberTreeNode.NotFoundTreeNode
                || fyNode == IDNumberTreeNode.NotFoundTreeNode || periodNode == IDNumberTreeNode.NotFoundTreeNode || cvtNode == IDNumberTreeNode.NotFoundTreeNode) {
            return errorMsg;
        }
        // 末级组织去掉DADJ、DEJE过程
        if (orgNode.isLeaf()) {
            // A leaf organisation has no children, so DADJ and DEJE are dropped and never
            // converted for it.
            detailProcess.remove("DADJ");
            detailProcess.remove("DEJE");
        }
        // Each process result is cached under this prefix plus organisation, process and target
        // currency. A second call on the same thread with the same arguments returns the first
        // result without converting again.
        String cvtPathPrefixKey = "convert4ProcessSpilt_" + model + "_" + scene + "_" + fy + "_" + period + "_";
        // When this parameter is off, only Rpt and ADJ are converted, even when other listed
        // processes appear in the process list.
        boolean isConvertOrgRel = ConfigServiceHelper.getBoolParam(model, "isConvertOrgRelaProcessMemb");
        for (String cvtProcess : toCvtProcess) {
            if ((cvtProcess.equals("Rpt") || cvtProcess.equals("ADJ") || isConvertOrgRel) && detailProcess.contains(cvtProcess)) {
                errorMsg.addAll((Collection<? extends String>) BcmThreadCache.get(cvtPathPrefixKey, entityNum, cvtProcess, cvtCurrency, () -> {
                    try {
                        FixScopeParameter scopeParam = new FixScopeParameter();
                        // Organisation-relation processes are stored under the parent-son entity
                        // member, so the scope uses that number with the organisation's id.
                        if (OrgRelaProcessMembPool.isRelaProcess(cvtProcess)) {
                            scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(orgNode.getParent_SonNumber(), orgNode.getId()));
                        } else {
                            scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(orgNode.getNumber(), orgNode.getId()));
                        }
                        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fyNode.getNumber(), fyNode.getId()));
                        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(periodNode.getNumber(), periodNode.getId()));
                        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(sceneNode.getNumber(), sceneNode.getId()));
                        String cvtBeforeCurrency = orgNode.getCurrency();
                        // For relation processes under a non-root parent, the source currency is
                        // the parent's currency. Otherwise the organisation's own currency is
                        // used.
                        if (OrgRelaProcessMembPool.isRelaProcess(cvtProcess) && orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber())) {
                            cvtBeforeCurrency = orgNode.getParent().getCurrency();
                        }
                        // The source currency id is looked up by number in this model's currency
                        // dimension.
                        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(cvtBeforeCurrency, BcmThreadCache.findMemberByNum(modelNum, "Currency", cvtBeforeCurrency).getId()));
                        // CvtContext4InvElim limits the conversion to the one process given.
                        ICvtContext ctx = new CvtContext4InvElim(
                                SimpleVo.newOne(modelNum, model)
                                , SimpleVo.newOne(cvtNode.getNumber(), cvtNode.getId())
                                , scopeParam
                                , cvtProcess
                        );
                        ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
                        return new ConvertService(ctx).convert();
                    } catch (Throwable t) {
                        return Collections.singleton(AdjustmentServiceHelper.toString_Adj(t));
                    }
                }));
            }
        }
        return errorMsg;
    }

    /**
     * The map key is a dimension number turned into DimTypesEnum. memb.p1 is used as the member
     * number and memb.p2 as the id, matching the number-then-id order of the addFixScope calls in
     * this class.
     */
    public static FixScopeParameter paramToFixScopeParam(ConvertParam cvtparam) {
        FixScopeParameter scopeParam = new FixScopeParameter();
        cvtparam.getFixScopeParam().forEach((dimNum, memb) -> scopeParam.addFixScope(DimTypesEnum.getDimTypesEnumByNumber(dimNum), SimpleVo.newOne(memb.p1, memb.p2)));
        return scopeParam;
    }

    /**
     * 检查是否可以显示公式信息
     *
     * @param modelId
     * @param accountType      科目类型
     * @param changeWay        变动处理方式
     * @param changeTypeMember 变动类型
     * @param exchange         汇率处理方式
     */
    public static boolean checkCanDisplayFormula(Long modelId, String accountType, String changeWay, String changeTypeMember, String exchange) {
        // 参数必须完整
        if (StringUtils.isEmpty(accountType)
                || StringUtils.isEmpty(changeWay)
                || StringUtils.isEmpty(changeTypeMember)
                || StringUtils.isEmpty(exchange)) {
            return false;
        }
        // Early-year-turn, account and none change ways never show a formula. For a loss account
        // in a model with a change-type dimension and a change type other than YTD, only THIS and
        // CREATE go on to the exchange check.
        switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
            case EARLYYEARTURN:
            case ACCOUNT:
            case NONE:
                return false;
            default: {
                // 存在变动类型维度的损益类科目，变动类型不为YTD时，仅THIS、CREATE变动处理方式展示公式
                if (AccountTypeEnum.LOSS == AccountTypeEnum.getEnum(accountType)
                        && MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))
                        && !"YTD".equals(changeTypeMember)) {
                    switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
                        case THIS:
                        case CREATE:
                            break;
                        default:
                            return false;
                    }
                }
                break;
            }
        }
        // An exchange index that maps to no enum value leaves exchangeEnum null, and the formula
        // is still shown.
        ExchangeEnum exchangeEnum = ExchangeEnum.getExchangeEnumByIndex(exchange);
        // 汇率处理方式为无的不展示公式
        if (exchangeEnum != null && exchangeEnum == ExchangeEnum.NONE) {
            return false;
        }
        return true;
    }

    /**
     * 将折算路径中的EC替换为组织实际的默认币
     *
     * @param cvtPaths 折算路径
     * @param entityId 组织id
     * @param yearId   年份id
     * @param periodId 期间id
     * @return 替换后的折算路径
     */
    public static List<Pair<Long, String>> getCurrectCvtPath(List<Pair<Long, String>> cvtPaths, long entityId, Long yearId, Long periodId) {
        // The organisation's currency is loaded at most once, on the first EC entry, and reused
        // for any later EC entry.
        DynamicObject currency = null;
        List<Pair<Long, String>> result = new ArrayList<>(10);
        for (Pair<Long, String> path : cvtPaths) {
            // Example: [EC, USD] for an organisation whose currency is CNY becomes [CNY with its
            // id, USD]; non-EC entries are copied unchanged.
            if (path.p2.equals("EC")) {
                if (currency == null) {
                    currency = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
                }
                result.add(Pair.onePair(currency.getLong("id"), currency.getString("number")));
            } else {
                result.add(path);
            }
        }
        return result;
    }

    public static void updateConvertStatus(String modelNum, String sceneNum, String yearNum, String periodNum, String orgNum, String currencyNum, String processNum, String cvtCurrencyNum) {
        // A one-row set keyed by dimension numbers, so the single-row update goes through the
        // batch path.
        Set<Map<String, String>> rows = new HashSet<>(1);
        Map<String, String> row = new HashMap<>(6);
        row.put(PresetConstant.SCENE_DIM, sceneNum);
        row.put(PresetConstant.FY_DIM, yearNum);
        row.put(PresetConstant.PERIOD_DIM, periodNum);
        row.put(PresetConstant.ENTITY_DIM, orgNum);
        row.put(PresetConstant.CURRENCY_DIM, currencyNum);
        row.put(PresetConstant.PROCESS_DIM, processNum);
        rows.add(row);
        updateConvertStatusBatch(modelNum, rows, cvtCurrencyNum);
    }

    /**
     * 指定上下文批量更新
     *
     * @param cube
     * @param rows
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows) {
        // Passes a null target currency to the batch update.
        updateConvertStatusBatch(cube, rows, null);
    }

    /**
     * 指定上下文批量更新
     *
     * @param cube
     * @param rows
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrencyNum) {
        // The work is done by ConvertUtil.updateConvertStatusBatch.
        ConvertUtil.updateConvertStatusBatch(cube, rows, cvtCurrencyNum);
    }

    /**
     * 更新指定模型下的所有数据为已更新
     *
     * @param modelId    模型ID
     * @param scenarioId 场景ID
     * @param yearId     年度ID
     * @param periodId   期间ID
     */
    public static void updateConvertStatusBatch(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Sets the status to UPDATED for every row of the model. Each optional id narrows the
        // WHERE clause only when it is not null; for example, modelId 5 with only yearId 8 gives
        // "where fmodelid = 5 and fyearid = 8".
        StringBuilder sb = new StringBuilder("update t_bcm_convertstatus");
        sb.append(" set fstatus='")
                .append(ConvertStatusEnum.UPDATED.getIndex())
                .append("' where fmodelid = ")
                .append(modelId);
        if (scenarioId != null) {
            sb.append(" and fsceneid = ").append(scenarioId);
        }
        if (yearId != null) {
            sb.append(" and fyearid = ").append(yearId);
        }
        if (periodId != null) {
            sb.append(" and fperiodid = ").append(periodId);
        }
        // The statement runs on the bcm database route.
        DB.execute(new DBRoute("bcm"), sb.toString());
    }

    /**
     * 是否单独个体替换
     *
     * @return
     */
    public static boolean isSingleOrgConvert(String cvtOrgScope) {
        // True for any scope other than direct or all sub-organisations, including null and
        // unknown values.
        return !ConvertOrgScopeEnum.DIRECT_SUB_ORG.getScope().equals(cvtOrgScope)
                && !ConvertOrgScopeEnum.ALL_SUB_ORG.getScope().equals(cvtOrgScope);
    }

}
