/*
 * Converts the data of a consolidation model's extension models from an org's source currency into
 * target currencies, and stores the results as IRpt rows. convertExtModels and
 * convertExtModelsForMerge choose the orgs, processes (ERpt or RAdj), target currencies and
 * extension models, and most of their branches skip orgs whose period is closed or whose flow is
 * submitted. They pass ExtConvertBaseUnit lists to convertExtModel and then run IRpt business
 * rules in EXTCONV_ONLY mode. convertExtModel finds a rate model for each unit and runs
 * executeConvertExtendModel for each extension model on a thread pool. It then deletes the old
 * target rows of the successful tasks and saves the new rows in one new transaction. Model lists,
 * field metadata and rates are memoised in thread and common caches, and the clear methods rebuild
 * the same keys; convertIntrMergeData separately converts the rows of an inner-trade merge node.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.extend.ExtConvertUnitsUtil;
import kd.fi.bcm.business.convert.extend.ExtendDataModelInfo;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 扩展模型汇率转换
 */
public class ExtConvertServiceHelper {

    /**
     * Prefix of the cache keys built in this class; clearExtModelCache rebuilds the same key
     * pattern, so changing this value changes which cached entries that method removes.
     */
    private final static String PREFIX = "extConvert";

    /**
     * Watch logger that records the target currencies chosen for an org and every caught
     * conversion failure, together with its exception.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtConvertServiceHelper.class);

    /** The code of a task result whose target data is locked. */
    private static final String LOCKED = "locked";

    /**
     * 单体执行汇率转换
     *
     * @param ctx         模空组币流
     * @param isExecChild 是否执行子节点
     * @return 执行结果
     */
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean isExecChild) {
        // Gathers the outcome of every conversion and rule run below; each early return hands it
        // back as built so far and adds no message of its own.
        ResultBox result = ResultBox.of();
        Long modelId = ctx.getModel().getId();
        // A model without any extension dimension has nothing to convert; the existence check is
        // memoised per thread.
        if (!checkIsExistExtDimension(modelId)) {
            return result;
        }
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // The root member numbered Entity is never converted itself.
        if ("Entity".equals(orgNode.getNumber())) {
            return result;
        }
        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem y = ctx.getFy();
        SimpleItem p = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();
        // The conversion path is read by position: element 0 holds the source currency and element
        // 1 the target currency, so the list needs at least two entries.
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        Pair<Long, String> sourceCurrencyPair = cvtPaths.get(0);
        String sourceCurrency = sourceCurrencyPair.p2;
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;
        // BaseData bundles the model, scenario, year and period, and every unit built in this
        // method shares it.
        BaseData baseData = new BaseData(model.getId(), scenario, y, p);
        // 获取组织的合并数据源
        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scenario.getId(), y.getId(), p.getId());
        // 非叶子节点且合并数据源不是CSTE
        if (!orgNode.isLeaf() &&
                (mdsMap.isEmpty() || !MergeDataSourceEnum.CSTE.getIndex().equals(mdsMap.get(orgId)))) {
            // With isExecChild the descendants are converted before the parent; each eligible
            // descendant goes from its own currency to the target on process ERpt, for the
            // part-merge models only.
            if (isExecChild) { // 展开执行子节点
                // Maps org number to currency for descendants that are effective for this org,
                // outside any CSTE subtree and not already in the target currency; with target
                // USD, for example, a CNY child yields CNY to USD and a USD child is left out.
                Map<String, String> canCvtOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, y, p, org,
                        targetCurrency, true);
                // Without any part-merge model the whole descendant pass is skipped, even if
                // descendants qualify.
                List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
                if (!partMergeExtModels.isEmpty()) {
                    for (Map.Entry<String, String> entry : canCvtOrgAndECMap.entrySet()) {
                        String orgEc = entry.getValue();
                        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(),
                                entry.getKey());
                        // A descendant whose period data status check fails is skipped silently,
                        // with no tip in the result.
                        if (!PeriodSettingHelper.checkPeriodStatus(model.getId(), orgTreeNode.getNumber(),
                                scenario.getId(), y.getId(), p.getId(), "datastatus")) {
                            continue;
                        }
                        McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(model.getId(),
                                scenario.getId(), y.getId(), p.getId(), orgTreeNode.getId(),
                                targetCurrency);
                        // A flow already submitted in the target currency blocks further writes
                        // for that descendant.
                        if (mcStatus.getPcFlow().isSubmit()) {
                            continue;
                        }
                        List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
                        // The source currency here is the descendant's own currency from the map,
                        // not element 0 of the path.
                        ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgTreeNode),
                                "ERpt", orgEc, targetCurrency, partMergeExtModels);
                        baseUnits.add(baseUnit);
                        // Each descendant is converted and saved on its own, in the separate
                        // transaction that convertExtModel opens, before its rules run.
                        result.append(convertExtModel(baseUnits));
                        // IRpt rules run for the descendant in the target currency only after its
                        // converted rows are saved.
                        BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model,
                                SimpleItem.newOne(orgTreeNode.getId(), orgTreeNode.getNumber()), y, p, scenario);
                        bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency,
                                BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                    }
                }
            }
            // 执行父节点转换
            if (!PeriodSettingHelper.checkPeriodStatus(model.getId(), orgNode.getNumber(),
                    scenario.getId(), y.getId(), p.getId(), "datastatus")) {
                // A closed period on the parent stops the parent pass, but results already
                // gathered from descendants are still returned.
                return result;
            }
            McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(model.getId(),
                    scenario.getId(), y.getId(), p.getId(), orgNode.getId(), targetCurrency);
            // A submitted parent flow in the target currency also ends the call without converting
            // the parent.
            if (mcStatus.getPcFlow().isSubmit()) {
                return result;
            }
            List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
            // The parent converts its non-part-merge models on ERpt and its part-merge models on
            // RAdj, both from the path's source currency; either list may be empty, so zero, one
            // or two units are built.
            List<SimpleVo> notPartMergeExtModels = getConvertExtModels(modelId, false);
            if (!notPartMergeExtModels.isEmpty()) {
                ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt",
                        sourceCurrency, targetCurrency, notPartMergeExtModels);
                baseUnits.add(baseUnit);
            }
            List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
            if (!partMergeExtModels.isEmpty()) {
                ExtConvertBaseUnit extConvertBaseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode),
                        "RAdj", sourceCurrency, targetCurrency, partMergeExtModels);
                baseUnits.add(extConvertBaseUnit);
            }
            // Rules run for the parent only when at least one unit was built.
            if (!baseUnits.isEmpty()) {
                result.append(convertExtModel(baseUnits));
                BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model,
                        SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()), y, p, scenario);
                bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency,
                        BizRuleExecuteTypeEnum.EXTCONV_ONLY);
            }
        } else { // 叶子节点直接处理
            // Leaf orgs, and parents whose merge data source is CSTE, land here and convert every
            // convertible extension model on ERpt in a single unit.
            if (!PeriodSettingHelper.checkPeriodStatus(model.getId(), org.getNumber(), scenario.getId(),
                    y.getId(), p.getId(), "datastatus")) {
                return result;
            }
            McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(model.getId(),
                    scenario.getId(), y.getId(), p.getId(), org.getId(), targetCurrency);
            if (mcStatus.getPcFlow().isSubmit()) {
                return result;
            }
            // The overload without the merge flag returns convertible models whether or not their
            // group takes part in merging.
            List<SimpleVo> extModels = getConvertExtModels(modelId);
            if (!extModels.isEmpty()) {
                ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt",
                        sourceCurrency, targetCurrency, extModels);
                List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
                baseUnits.add(baseUnit);
                result.append(convertExtModel(baseUnits));
                BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model,
                        SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()), y, p, scenario);
                bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency,
                        BizRuleExecuteTypeEnum.EXTCONV_ONLY);
            }
        }

        return result;
    }

    /**
     * 合并执行扩展模型汇率转换，按照每个币种进行
     *
     * @param ctx 模空组币流
     * @return 执行结果
     */
    public static ResultBox convertExtModelsForMerge(ExecuteContext ctx) {
        ResultBox result = ResultBox.of();
        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if ("Entity".equals(orgNode.getNumber())) {
            return result;
        }
        // The entry org of the merge run bounds the upward walk that chooses the target
        // currencies.
        Long startMergeOrgId = ctx.getEntryOrgId();
        // Targets are the distinct ancestor currencies, up to the entry org, that differ from this
        // org's currency; an empty set ends the call.
        Set<String> needConvertCurrencyNumber = findNeedConvertCurrencyNumber(modelId, orgId, startMergeOrgId);
        log.info(String.format("%s ExtCvtCurrency: %s", orgNode.getNumber(), String.join(";", needConvertCurrencyNumber)));
        if (needConvertCurrencyNumber.isEmpty()) {
            return result;
        }
        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem y = ctx.getFy();
        SimpleItem p = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();
        BaseData baseData = new BaseData(model.getId(), scenario, y, p);
        // This org's own currency is the source for every target currency below; the context's
        // conversion path is not read in this method.
        String orcEc = orgNode.getCurrency();
        List<SimpleVo> allConvertExtModels = getConvertExtModels(modelId);
        //无需折算的扩展模型
        if (allConvertExtModels.isEmpty()) {
            return result;
        }
        // CSTE is tested on this org's own merge data source, so a CSTE parent takes the per-org
        // branch, as a leaf does.
        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenario.getId(), y.getId(), p.getId(), orgNode.getId());
        boolean isCSTE = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.CSTE.getIndex());
        // Non-leaf branch: for each target currency, part-merge models go on RAdj and the rest on
        // ERpt, with no period or flow check in this branch.
        if (!orgNode.isLeaf() && !isCSTE) {
            List<SimpleVo> partMergeConvertExtModels = getConvertExtModels(modelId, true);
            List<SimpleVo> notPartMergeExtModels = getConvertExtModels(modelId, false);
            //按照不同币种父节点币种与组织币种不同
            for (String convertTargetCurrencyNumber : needConvertCurrencyNumber) {
                // Each currency has its own try block, so a failure is logged and recorded as an
                // error while the remaining currencies still run.
                try {
                    List<ExtConvertBaseUnit> extConvertBaseUnits = new ArrayList<>(10);
                    if (!partMergeConvertExtModels.isEmpty()) {
                        ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), org.getId()),
                                "RAdj", orcEc, convertTargetCurrencyNumber, partMergeConvertExtModels);
                        extConvertBaseUnits.add(baseUnit);
                    }
                    if (!notPartMergeExtModels.isEmpty()) {
                        ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), org.getId()),
                                "ERpt", orcEc, convertTargetCurrencyNumber, notPartMergeExtModels);
                        extConvertBaseUnits.add(baseUnit);
                    }
                    if (!extConvertBaseUnits.isEmpty()) {
                        result.append(convertExtModel(extConvertBaseUnits));
                        // Rules run for this org in the current target currency, after its rows
                        // are saved.
                        BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, org, y, p, scenario);
                        bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), convertTargetCurrencyNumber,
                                BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                    }
                } catch (Exception e) {
                    log.error(String.format("%s:%s->%sExtCvtForMerge error:", org.getNumber(), orgNode.getCurrency(),
                            convertTargetCurrencyNumber), e);
                    result.addError(e.getMessage());
                }
            }
        } else { // 叶子节点直接处理
            // Leaf or CSTE branch: for each currency, the period status and the flow submission
            // are checked, and a skip is recorded as a tip, not an error.
            for (String convertTargetCurrencyNumber : needConvertCurrencyNumber) {
                try {
                    //期间状态已关闭
                    if (!PeriodSettingHelper.checkPeriodStatus(model.getId(), org.getNumber(),
                            scenario.getId(), y.getId(), p.getId(), "datastatus")) {
                        // The period check does not depend on the currency, so a closed period
                        // adds one identical tip for each target currency.
                        result.addTip(String.format(ResManager.loadKDString("组织 %1$s 在财年 %2$s 期间 %3$s 的期间状态已关闭", "ExtConvertServiceHelper_4",
                                        "fi-bcm-business", new Object[0]),
                                org.number, y.number, p.number));
                        continue;
                    }
                    McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(model.getId(),
                            scenario.getId(), y.getId(), p.getId(), org.getId(),
                            convertTargetCurrencyNumber);
                    // Submission is checked per target currency, so one currency can be skipped
                    // while another is converted.
                    if (mcStatus.getPcFlow().isSubmit()) {
                        result.addTip(String.format(ResManager.loadKDString("组织 %1$s 在币种 %2$s 上的流程已提交", "ExtConvertServiceHelper_5",
                                "fi-bcm-business", new Object[0]),
                                org.number, convertTargetCurrencyNumber));
                        continue;
                    }
                    List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
                    ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), org.getId()),
                            "ERpt", orcEc, convertTargetCurrencyNumber, allConvertExtModels);
                    baseUnits.add(baseUnit);
                    //主线流程执行
                    result.append(convertExtModel(baseUnits));
                    BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, org, y, p, scenario);
                    bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), convertTargetCurrencyNumber,
                            BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                } catch (Exception e) {
                    log.error(String.format("%s:%s->%sExtCvtForMerge error:", org.getNumber(), orgNode.getCurrency(),
                            convertTargetCurrencyNumber), e);
                    result.addError(e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * 按照折算层级找出需要折算的币种
     *
     * @param modelId        模型id
     * @param currentOrgId   当前组织id
     * @param entryMergeOrgId 入口节点id
     * @return 需要折算的币种
     */
    private static Set<String> findNeedConvertCurrencyNumber(long modelId, long currentOrgId, long entryMergeOrgId) {
        // Walks up from the current org's parent and collects the currencies that the org's data
        // must be converted into on its way to the entry org.
        IDNumberTreeNode currentOrgNode = MemberReader.findEntityMemberById(modelId, currentOrgId);
        //以入口为根节点算起
        IDNumberTreeNode parentOrgNode = currentOrgNode.getParent();
        IDNumberTreeNode entryMergeOrgNode = MemberReader.findEntityMemberById(modelId, entryMergeOrgId);
        // The walk stops on reaching the entry org's parent, so the entry org is the last ancestor
        // considered.
        IDNumberTreeNode entryMergeOrgParentNode = entryMergeOrgNode.getParent();
        Set<String> cvtCurrencyNumberSet = new HashSet<>(16);
        // For example, org A (CNY) under B (USD) under C (EUR) under D, with entry org C: B adds
        // USD, C adds EUR and the loop stops at D, giving {USD, EUR}; with entry org A, A's parent
        // is the entry's parent, so the set stays empty.
        while (parentOrgNode != null && parentOrgNode != IDNumberTreeNode.NotFoundTreeNode
                && entryMergeOrgParentNode != null && entryMergeOrgParentNode != IDNumberTreeNode.NotFoundTreeNode
                //合并至Entity为结束
                && !parentOrgNode.getNumber().equals("Entity")
                && parentOrgNode.getCurrency() != null
                && !parentOrgNode.getId().equals(entryMergeOrgParentNode.getId())) {
            // Only ancestors whose currency differs from the starting org's currency are added; a
            // currency met twice is kept once, because the result is a set.
            if (!currentOrgNode.getCurrency().equals(parentOrgNode.getCurrency())) {
                cvtCurrencyNumberSet.add(parentOrgNode.getCurrency());
            }
            parentOrgNode = parentOrgNode.getParent();
        }
        return cvtCurrencyNumberSet;
    }

    /**
     * 通过模型id,找出折算后审计流程
     *
     * @param modelId 模型id
     * @return 折算后审计流程
     */
    private static String findStandardCvtPlanAuditTrail(long modelId) {
        // Held in the common cache under CvtAfterAuditTrail plus the model id;
        // clearStandardCvtPlanAuditTrail builds the same key to invalidate it.
        return (String) GlobalCacheServiceHelper.getOrLoadFromCommonCache("CvtAfterAuditTrail" + modelId, () -> {
            BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
            // A missing audit trail is stored as an empty string, which executeConvertExtendModel
            // treats as a request to keep each source row's audit trail.
            return baseConvertFormula.getConvertAudittrial() == null ? "" : baseConvertFormula.getConvertAudittrial();
        });
    }

    /**
     * 清除折算后审计流程缓存
     *
     * @param modelId 模型id
     */
    public static void clearStandardCvtPlanAuditTrail(long modelId) {
        // Drops the cached audit trail, so the next findStandardCvtPlanAuditTrail call for this
        // model reloads it from the conversion formula.
        CacheGenFactory.getCommonCache().invalidateByKey("CvtAfterAuditTrail" + modelId);
    }

    /**
     * get the can convert orgNums and its entity's currency number
     *
     * @param model          current model info
     * @param scene          current scene info
     * @param year           current year info
     * @param period         current period info
     * @param org            the one will be calc ,its part merge child org should be cvt
     * @param targetCurrency target ec
     * @param isLeaf         is leaf cvt
     * @return Map<number, currency number>
     */
    public static Map<String, String> getCanCvtOrgAndECMap(SimpleItem model, SimpleItem scene, SimpleItem year,
                                                           SimpleItem period, SimpleItem org,
                                                           String targetCurrency, boolean isLeaf) {
        Long modelId = model.getId();
        Long orgId = org.getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);

        // Effective orgs for this org and period come from the invest helper, keyed by org number;
        // only the keys are used below.
        Map<String, Set<Long>> effectiveOrg = InvestServiceHelper.queryEffectiveOrgMapCache(modelId,
                scene.getId(), year.getId(), period.getId(), org.getId());

        // isLeaf only chooses the argument given to getAllChildren, 2 when true and 1 when false.
        List<IDNumberTreeNode> allChildren = orgNode.getAllChildren(isLeaf ? 2 : 1);

        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scene.getId(), year.getId(), period.getId());

        // CSTE pruning happens only when the period has merge data sources; with an empty map
        // every child remains a candidate.
        if (!mdsMap.isEmpty()) {
            Set<Long> excludesOrg = new HashSet<>(16);
            String ownType = mdsMap.get(orgId);
            // An org whose own merge data source is CSTE converts no descendants at all.
            if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType)) {
                return Collections.emptyMap();
            }

            // Each node returned by getAllChildren(1) whose source is CSTE is excluded along with
            // all of its descendant ids, whichever level the candidate list was built from.
            orgNode.getAllChildren(1).forEach(child -> {
                String type = mdsMap.get(child.getId());
                if (MergeDataSourceEnum.CSTE.getIndex().equals(type)) {
                    excludesOrg.add(child.getId());
                    excludesOrg.addAll(child.getAllChildrenIds());
                }
            });
            // Filtering works on a copy, so the list returned by getAllChildren is left unchanged.
            List<IDNumberTreeNode> temp = new ArrayList<>(allChildren);
            temp.removeIf(child -> excludesOrg.contains(child.getId()));
            allChildren = temp;
        }

        return getAllOrgNums(allChildren, targetCurrency, effectiveOrg.keySet());
    }

    /**
     * return the convertible org numbers and their currency numbers,
     * orgs whose currency equals the target currency are skipped
     *
     * @param allLeafChildren all children for this org
     * @param targetCurrency  target currency
     * @param effectiveOrg    effective org
     * @return orgnum:currencynumber
     */
    private static Map<String, String> getAllOrgNums(List<IDNumberTreeNode> allLeafChildren,
                                                     String targetCurrency,
                                                     Set<String> effectiveOrg) {
        //map <org,currency>
        Map<String, String> orgCurrencyMap = new HashMap<>(16);
        // For example, with target USD: A (CNY, effective) is kept as A to CNY, B (USD) is skipped
        // and C (not effective) is skipped, giving {A: CNY}.
        for (IDNumberTreeNode idNumberTreeNode : allLeafChildren) {
            String number = idNumberTreeNode.getNumber();


            if (!effectiveOrg.contains(number)
                    //skip orgs already in target currency
                    || Objects.equals(targetCurrency, idNumberTreeNode.getCurrency())) {
                continue;
            }
            // An org number seen twice keeps the currency of its later occurrence.
            orgCurrencyMap.put(number, idNumberTreeNode.getCurrency());
        }
        return orgCurrencyMap;
    }

    /**
     * 获取需要折算外币的扩展模型
     *
     * @param modelId      eg.1
     * @param isPartMerge merge type
     * @return List<SimpleVo(数据模型number, id)>
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId, boolean isPartMerge) {
        // Part-merge and non-part-merge lists use separate cache keys, so the same thread can hold
        // both.
        String cacheKey = isPartMerge ? "partExtModels" : "notPartMergeExtModels";
        // Memoised in ThreadCache under extConvert plus the model id plus the key, so the query
        // runs only on the first call for that key.
        return (List<SimpleVo>) ThreadCache.get(PREFIX + modelId + cacheKey, () -> {
            // Keeps extension models of this model that are enabled, marked for conversion, match
            // the merge-participation flag and whose group type is not "3".
            QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1')
                    .and("isconvert", "=", '1').and("extendsgroup.isparticipmerge", "=", isPartMerge)
                    .and("extendsgroup.grouptype", "!=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel",
                    "id,number,extendsgroup.number", qFilter.toArray());
            // Each row becomes a SimpleVo of the extension model number and id.
            return collection.stream().map(s -> SimpleVo.newOne(s.getString("number"), s.getLong("id")))
                    .collect(Collectors.toList());
        });
    }

    /**
     * 获取需要折算外币的所有扩展模型
     *
     * @param modelId      eg.1
     * @return List<SimpleVo(数据模型number, id)>
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId) {
        // Applies the same filters as the overload except the merge-participation condition, under
        // its own thread cache key.
        return (List<SimpleVo>) ThreadCache.get(PREFIX + modelId + "allCvtExtModels", () -> {
            QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1')
                    .and("isconvert", "=", '1').and("extendsgroup.grouptype", "!=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel",
                    "id,number,extendsgroup.number", qFilter.toArray());
            return collection.stream().map(s -> SimpleVo.newOne(s.getString("number"), s.getLong("id")))
                    .collect(Collectors.toList());
        });
    }

    /**
     * Builds the field metadata of one extension model and caches it in the common cache under
     * extConvert plus the model id plus ExtendDataModelInfo, the key that clearExtModelCache
     * invalidates.
     */
    private static ExtendDataModelInfo generateExtDataInfo(ExtendsModel extModel) {
        return (ExtendDataModelInfo) GlobalCacheServiceHelper.getOrLoadFromCommonCache(PREFIX + extModel.getId() + "ExtendDataModelInfo",
                () -> {
                    ExtendDataModelInfo extendDataModelInfo = new ExtendDataModelInfo();
                    String groupType = extModel.getExtendsGroupType();
                    extendDataModelInfo.setGroupType(groupType);
                    extendDataModelInfo.setGroupNumber(extModel.getExtendsGroupNumber());
                    // Common groups keep rows in bcm_extenddata and every other group type in
                    // bcm_extenddata_bus; this entity also decides which half of the result pair
                    // executeConvertExtendModel fills.
                    extendDataModelInfo.setDataTableEntity(
                            ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus");
                    Set<String> extFeilds = extModel.getExtFieldEntry().stream()
                            .map(s -> s.getExtField().getNumber())
                            .collect(Collectors.toSet());
                    Set<String> dimFeilds = extModel.getDimFieldEntry().stream().map(s -> s.getDimension().getNumber())
                            .collect(Collectors.toSet());
                    extendDataModelInfo.setExtendField(extFeilds);
                    extendDataModelInfo.setOlapDimField(dimFeilds);
                    // The mapper turns extension field numbers and dimension numbers into the
                    // property names written on the data entity; map keys are numbers and values
                    // are property names.
                    ExtFieldMappedService mapService = new ExtFieldMappedService(extModel.getModelId(),
                            extendDataModelInfo.getGroupNumber());
                    extendDataModelInfo.setFieldMap(mapService.getColsFieldMapped(
                            extendDataModelInfo.getExtendField().toArray(new String[0])));
                    extendDataModelInfo.setFieldDimMap(mapService.getDimsFieldMapped(
                            extendDataModelInfo.getOlapDimField().toArray(new String[0])));
                    // 查询属性为受汇率影响的扩展字段
                    Map<String, String> cvtFieldToRateTypeMap = ExtDimensionHelper.getExtMemberForNumberType(
                            extModel.getModelId(), extendDataModelInfo.getGroupNumber(),
                            extendDataModelInfo.getExtendField());
                    // Only fields present in this map are converted with a rate; each value is the
                    // rate type index that getCvtExtFieldRateMapPair resolves.
                    extendDataModelInfo.setCvtFieldToRateTypeMap(cvtFieldToRateTypeMap);
                    return extendDataModelInfo;
                });
    }

    /**
     * 执行汇率转换
     *
     * @param extConvertBaseUnits 基础查询条件
     * @return 执行结果
     */
    public static ResultBox convertExtModel(List<ExtConvertBaseUnit> extConvertBaseUnits) {
        List<Callable<ResultBox>> tasks = new ArrayList<>();
        // The extension model and org of each task, in task order.
        List<Pair<SimpleVo, SimpleVo>> taskKeys = new ArrayList<>();
        ResultBox resultBox = ResultBox.of();
        //有效的,Key: C,M,T;Origin, target currency
        ExtConvertUnitsUtil util = new ExtConvertUnitsUtil(extConvertBaseUnits);
        // 当组织对应的源币和折入币相同时，不需要处理
        extConvertBaseUnits = util.getEffectiveExtConvertBaseUnit();
        // Each unit left after filtering adds one task per extension model; a unit without a rate
        // model adds an error and no task, so its stored target rows are neither deleted nor
        // replaced.
        for (ExtConvertBaseUnit unit : extConvertBaseUnits) {
            // Rates are read with the util's single BaseData, not with each unit's own BaseData.
            ModelRate modelRate = ExchangeQueryHelper.getModeRate(util.getBaseData());
            // The rate schema is chosen per org, so the orgs in one call can use different rate
            // tables.
            RateSchema rateSchema = modelRate.getRateSchema(unit.getOrg().id);
            // 查询汇率模型
            RateModel rateModel = rateSchema.getRateModelBySrcTgt(unit.getOrginCurrency(), unit.getTargetCurrency());
            if (rateModel == RateModel.EMPTY_RATE_MODEL) {
                resultBox.addError(
                        String.format(ResManager.loadKDString("组织 %1$s 在原币 %2$s -> 目标币 %3$s的汇率不存在，不执行折算，请查询“汇率管理”配置。",
                                        "ExtConvertServiceHelper_3",
                                        "fi-bcm-business", new Object[0]), unit.getOrg().number,
                                unit.getOrginCurrency(),
                                unit.getTargetCurrency()));
                continue;
            }
            for (SimpleVo extModel : unit.getExtModels()) {
                // The extension model object is resolved on the calling thread, before the task is
                // queued.
                ExtendsModel extendsModel = util.getExtModelById(extModel.id);
                tasks.add(() -> executeConvertExtendModel(unit.getBaseData(), unit.getOrg(),
                        unit.getProcess(), unit.getOrginCurrency(),
                        unit.getTargetCurrency(), extendsModel));
                // taskKeys grows in step with tasks, so index i of both lists refers to the same
                // extension model and org.
                taskKeys.add(Pair.onePair(extModel, unit.getOrg()));
            }
        }

        // With no task, nothing is deleted or saved, and only the missing-rate errors are
        // returned.
        if (tasks.size() > 0) {
            // results.get(i) is later matched with taskKeys.get(i), so that pairing holds only
            // while the returned list keeps the order of the submitted tasks.
            List<ResultBox> results = ThreadPoolService.runInConvertWaiting4Thread(tasks.toArray(new Callable[0]));
            DynamicObjectCollection convertedData = new DynamicObjectCollection();
            DynamicObjectCollection convertedBusData = new DynamicObjectCollection();
            // An error result adds its message; a successful one may carry a pair whose first half
            // holds bcm_extenddata rows and whose second half holds bcm_extenddata_bus rows, and
            // executeConvertExtendModel sets only one half.
            results.stream().forEach(s -> {
                if (s.isError()) {
                    resultBox.addError(s.getMessageText());
                } else if (s.getData() != null && s.getData() instanceof Pair) {
                    Pair<DynamicObjectCollection, DynamicObjectCollection> data = (Pair<DynamicObjectCollection, DynamicObjectCollection>) s.getData();
                    if (data.p1 != null) {
                        convertedData.addAll(data.p1);
                    } else if (data.p2 != null) {
                        convertedBusData.addAll(data.p2);
                    }
                }
            });
            // Only the target rows of tasks that ran without an error on an unlocked target are replaced.
            Set<Pair<SimpleVo, SimpleVo>> converted = new HashSet<>();
            // A task that found no source rows still counts as converted, so its old target rows
            // are deleted and nothing replaces them; locked or failed tasks keep their stored
            // rows.
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).isError() && !LOCKED.equals(results.get(i).getCode())) {
                    converted.add(taskKeys.get(i));
                }
            }
            // requiresNew runs the delete and both saves in a transaction of their own, separate
            // from any transaction of the caller.
            try (TXHandle tx = TX.requiresNew("insertExtConvertDataBatch")) {
                try {
                    //清除目标币种数据
                    clearTargetData(util, converted);
                    // The delete runs first, so the new IRpt rows in the target currency do not
                    // sit beside the old ones.
                    SaveServiceHelper.save(convertedData.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(convertedBusData.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    // The rollback also undoes the delete, leaving the previous target data
                    // intact; the exception becomes an error in the result and is not rethrown.
                    tx.markRollback();
                    log.error(String.format("%s ExtCvt error:", util.getBaseData()), e);
                    resultBox.addError(e.getMessage());
                }
            }
        }
        return resultBox;
    }

    /**
     * Deletes the stored target rows of each extension model for its orgs, limited to model and
     * org pairs in converted, on process IRpt and in the util's single target currency.
     */
    public static void clearTargetData(ExtConvertUnitsUtil util, Set<Pair<SimpleVo, SimpleVo>> converted) {
        BaseData baseData = util.getBaseData();
        // Groups the units' orgs by extension model, so each model gets at most one delete
        // statement.
        Map<SimpleVo, Collection<SimpleVo>> collectionMap = util.groupByExtModelOrgs();
        String targetCurrency = util.getTargetCurrency();
        Long modelId = baseData.getModel().id;
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        collectionMap.forEach((k, v) -> {
            ExtendsModel extendsModel = util.getExtModelById(k.id);
            // Keeps only the orgs whose (model, org) pair is in converted; if orgs A and B share a
            // model and only A succeeded, only A's rows are deleted.
            Set<String> orgNums = v.stream().filter(s -> converted.contains(Pair.onePair(k, s))).map(s -> s.number)
                    .collect(Collectors.toSet());
            // A model with no qualifying org gets no delete.
            if (CollectionUtils.isEmpty(orgNums)) {
                return;
            }
            // One placeholder per org, so three orgs give "?,?,?" and the org numbers are passed
            // as parameters.
            String orgPlaceholders = String.join(",", Collections.nCopies(orgNums.size(), "?"));
            String baseSql = "delete from t_bcm_extenddata" +
                    " where fmodelnumber = ?" +
                    " and fextendsgroup = ?" +
                    " and fdatamodel = ?" +
                    " and forg in  ( " + orgPlaceholders + " )" +
                    " and fscene = ?" +
                    " and fyear = ?" +
                    " and fperiod = ?" +
                    " and fprocess = ?" +
                    " and fcurrency = ?";
            String baseBusSql = "delete from t_bcm_extenddata_bus" +
                    " where fmodelnumber = ?" +
                    " and fextendsgroup = ?" +
                    " and fdatamodel = ?" +
                    " and forg in  ( " + orgPlaceholders + " )" +
                    " and fscene = ?" +
                    " and fyear = ?" +
                    " and fperiod = ?" +
                    " and fprocess = ?" +
                    " and fcurrency = ?";
            // 参数顺序与占位符一致
            List<Object> params = new ArrayList<>();
            // Parameters are added in the order of the placeholders: model, group, data model, the
            // orgs, scene, year, period, process and currency.
            params.add(modelShowNumber);
            params.add(extendsModel.getExtendsGroupNumber());
            params.add(k.number);
            params.addAll(orgNums);
            params.add(baseData.getScene().number);
            params.add(baseData.getYear().number);
            params.add(baseData.getPeriod().number);
            // IRpt is the process written on every converted row by executeConvertExtendModel, so
            // only earlier conversion output is deleted.
            params.add("IRpt");
            params.add(targetCurrency);

            // The table follows the model's group type, matching the entity chosen in
            // generateExtDataInfo.
            if (ExtendDimGroupType.COMMON.getIndex().equals(extendsModel.getExtendsGroupType())) {
                DB.execute(DBRoute.of("bcm"), baseSql, params.toArray());
            } else {
                DB.execute(DBRoute.of("bcm"), baseBusSql, params.toArray());
            }
        });
    }

    /**
     * 子线程执行扩展模型之间的转换
     *
     * @param baseData      基础查询条件
     * @param org           组织对象
     * @param process       流程
     * @param orginCurrency 源币
     * @param targetCurrency 外币
     * @param extendsModel   扩展组
     * @return 执行结果
     */
    public static ResultBox executeConvertExtendModel(BaseData baseData, SimpleVo org, String process,
                                                      String orginCurrency, String targetCurrency, ExtendsModel extendsModel) {
        Long modelId = baseData.getModel().id;
        Long sceneId = baseData.getScene().id;
        Long fyId = baseData.getYear().id;
        Long periodId = baseData.getPeriod().id;
        Long extModelId = extendsModel.getId();
        String extModelNum = extendsModel.getNumber();
        ResultBox resultBox = ResultBox.of();
        // The lock check uses the target currency member, so only a lock on the target currency
        // stops this model.
        IDNumberTreeNode targetCurrencyNode = MemberReader.findCurrencyMemberByNum(baseData.getModel().number,
                targetCurrency);
        boolean locked = ExtDataLockServiceHelper.isLocked(modelId, extModelId, org.id, sceneId, fyId, periodId,
                targetCurrencyNode.getId());
        // A locked target returns an empty result coded LOCKED without an error, so this model adds no
        // rows to the save and its stored rows are kept.
        if (locked) {
            return resultBox.setCode(LOCKED);
        }
        // Precondition: a rate model exists for the two currencies, which convertExtModel checks
        // before queuing this task.
        ModelRate modelRate = ExchangeQueryHelper.getModeRate(baseData);
        // 取对应实体的汇率表
        RateSchema rateSchema = modelRate.getRateSchema(org.id);
        // 查询汇率模型
        RateModel rateModel = rateSchema.getRateModelBySrcTgt(orginCurrency, targetCurrency);
        // Field metadata for the model, served from the cache that generateExtDataInfo fills.
        ExtendDataModelInfo extendDataModelInfo = generateExtDataInfo(extendsModel);
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        String extendGroupNumber = extendDataModelInfo.getGroupNumber();
        // 标准之后流程
        String targetAuditTrail = findStandardCvtPlanAuditTrail(modelId);
        // 未配置折算后审计流程时沿用源审计流程
        boolean isFlatTurn = StringUtil.isEmptyString(targetAuditTrail);
        // The query reads the source rows of this org, scenario, year, period and source currency;
        // its process and audit trail filters depend on isFlatTurn.
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendGroupNumber, extModelNum);
        edQueryComInfo.addDimFilter("Entity", org.number);
        edQueryComInfo.addDimFilter("Scenario", baseData.getScene().number);
        edQueryComInfo.addDimFilter("Year", baseData.getYear().number);
        edQueryComInfo.addDimFilter("Period", baseData.getPeriod().number);
        //流程为ERpt|isFlat
        if ("ERpt".equals(process) && isFlatTurn) {
            // Flat ERpt reads both IRpt and RAdj rows; every other case reads only the process
            // passed in, such as RAdj.
            edQueryComInfo.addDimFilter("Process", "IRpt", "RAdj");
        } else {
            edQueryComInfo.addDimFilter("Process", process);
        }
        //审计流程合计即可
        if (!isFlatTurn) {
            // With a configured target audit trail only the ATTotal total is read, and every
            // output row is given that audit trail.
            edQueryComInfo.addDimFilter("AuditTrail", "ATTotal");
        }
        edQueryComInfo.addDimFilter("Currency", orginCurrency);
        // Works on a copy, so adding AuditTrail leaves the cached metadata set unchanged.
        Set<String> olapDimField = new HashSet<>(extendDataModelInfo.getOlapDimField());
        if (isFlatTurn) {
            // Flat conversion needs AuditTrail among the selected dimensions, so each output row
            // can keep the audit trail of its source row.
            if (!extendDataModelInfo.getOlapDimField().contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
                olapDimField.add(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            // 查询原始数据
            edQueryComInfo.setQueryOriData(true);
        }
        edQueryComInfo.setDimselects(olapDimField.toArray(new String[0]));
        edQueryComInfo.setExtselects(extendDataModelInfo.getExtendField().toArray(new String[0]));
        edQueryComInfo.setNeedSum(true);
        EDRow[] rows;
        // The result set is closed once its rows have been copied out.
        try (EDResultSet sourceEDSet = ExtDataServiceHelper.queryData(edQueryComInfo)) {
            rows = sourceEDSet.getRows();
        }
        // No source rows gives a result without data; convertExtModel still counts such a task as
        // converted.
        if (rows.length > 0) {
            DynamicObjectCollection cvtDataResult = new DynamicObjectCollection();
            // 需要转换的字段及其汇率类型
            Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
            // 转换字段对应转换倍率，key为编码，value为(是否乘，倍率)
            Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(extModelId,
                    cvtFieldToRateTypeMap, rateModel);
            Set<String> cvtFieldSet = cvtFieldToRateTypeMap.keySet();
            // Global ids are fetched in a single batch, one per row; sid reuses the row's id with
            // a TRA_ prefix.
            long[] idArray = GlobalIdUtil.genGlobalLongIds(rows.length);
            for (int i = 0; i < rows.length; i++) {
                DynamicObject cvtData = BusinessDataServiceHelper
                        .newDynamicObject(extendDataModelInfo.getDataTableEntity());
                EDRow row = rows[i];
                cvtData.set("modelnumber", modelShowNumber);
                cvtData.set("datamodel", extModelNum);
                cvtData.set("extendsgroup", extendGroupNumber);
                cvtData.set("id", idArray[i]);
                cvtData.set("sid", "TRA_" + idArray[i]);
                cvtData.set("org", org.number);
                cvtData.set("entity", org.number);
                cvtData.set("scenario", baseData.getScene().number);
                cvtData.set("year", baseData.getYear().number);
                cvtData.set("period", baseData.getPeriod().number);
                // Output is always written on process IRpt, whichever process was read.
                cvtData.set("process", "IRpt");
                //获取当前流程,isFlat则取源流程,不是isFlat则为standardCvt不为空
                cvtData.set("auditTrail", isFlatTurn ? row.getString("AuditTrail") : targetAuditTrail);
                cvtData.set("currency", targetCurrency);
                //sqlKey,sqlVal;
                Map<String, String> fieldMappedForCols = extendDataModelInfo.getFieldMap();
                // Fields that have a rate type are converted and all other fields are copied; the
                // row's Account value selects the currency scale used for rounding.
                fieldMappedForCols.forEach((key, value) -> dealConvertData(baseData.getCube(), baseData.getScene().number,
                        targetCurrency, key, value, cvtFieldSet, cvtExtFieldRateMap,
                        row.getOriginalValue(key), row.getString(DimTypesEnum.ACCOUNT.getNumber()), cvtData));
                Map<String, String> fieldMapForDims = extendDataModelInfo.getFieldDimMap();
                // Dimension fields are copied unchanged from the source row.
                fieldMapForDims.forEach((key, value) -> cvtData.set(value, row.getOriginalValue(key)));
                cvtDataResult.add(cvtData);
            }
            if (cvtDataResult.size() > 0) {
                // Rows for bcm_extenddata go into the first half of the pair and
                // bcm_extenddata_bus rows into the second, the split that convertExtModel saves.
                if (extendDataModelInfo.getDataTableEntity().equals("bcm_extenddata")) {
                    resultBox.setData(new Pair<DynamicObjectCollection, DynamicObjectCollection>(cvtDataResult, null));
                } else {
                    resultBox.setData(new Pair<DynamicObjectCollection, DynamicObjectCollection>(null, cvtDataResult));
                }
            }
        }
        return resultBox;
    }

    /**
     * Builds a map from field number to (multiply flag, rate) for one extension model and rate
     * model, memoised per thread under the model id and the rate model's tag.
     */
    private static Map<String, Pair<Boolean, BigDecimal>> getCvtExtFieldRateMapPair(long extModelId,
                                                                                    Map<String, String> cvtFieldToRateTypeMap,
                                                                                    RateModel rateModel) {
        return (Map<String, Pair<Boolean, BigDecimal>>) ThreadCache
                .get("ExtFieldToRateMapPair" + extModelId + rateModel.getTag(), () -> {
                    Map<String, Pair<Boolean, BigDecimal>> fieldToRateMap =
                            new HashMap<>(cvtFieldToRateTypeMap.size());
                    for (Map.Entry<String, String> entry : cvtFieldToRateTypeMap.entrySet()) {
                        String field = entry.getKey();
                        String rateType = entry.getValue();
                        // A field whose rate type index has no ExchangeEnum is left out, and
                        // dealConvertData then leaves that field unset.
                        ExchangeEnum realExchange = ExchangeEnum.getExchangeEnumByIndex(rateType);
                        if (realExchange == null) {
                            continue;
                        }
                        BigDecimal rate = ConvertUtil.getRate(rateModel, realExchange);
                        // A null or zero rate also drops the field, which keeps dealConvertData
                        // from dividing by zero.
                        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        // The multiply flag comes from the rate model, so every field of one model
                        // is converted in the same direction.
                        fieldToRateMap.put(field, Pair.onePair(rateModel.isMultiply(), rate));
                    }
                    return fieldToRateMap;
                });
    }

    /**
     * 内部交易合并节点数据折算
     *
     * @param srcCurrency    原币
     * @param targetCurrency 折入币
     * @param param          基础参数
     */
    public static void convertIntrMergeData(Pair<Long, String> srcCurrency, Pair<Long, String> targetCurrency,
                                            IntrMergeParam param) {
        BaseData baseData = new BaseData(param.getModel().p1, param.getScenario(), param.getYear(), param.getPeriod());
        // Unlike convertExtModel, this path throws when no rate exists instead of collecting an
        // error.
        RateModel rateModel = ExchangeQueryHelper.getRateData(baseData,
                SimpleVo.newOne(param.getEntity().p2, param.getEntity().p1), srcCurrency.p2, targetCurrency.p2);
        if (rateModel == null || RateModel.EMPTY_RATE_MODEL == rateModel) {
            log.error(String.format(
                    "找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s",
                    param.getModel().p2, param.getScenario().p2, param.getEntity().p2, param.getYear().p2,
                    param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s。",
                            "ExtConvertServiceHelper_1",
                            "fi-bcm-business", new Object[0]), param.getEntity().p2,
                    param.getYear().p2, param.getPeriod().p2,
                    srcCurrency.p2, targetCurrency.p2));
        }
        // The template's merge node names the extension model whose data is converted.
        DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId());
        String mergeExtNum = templateInfo.getString("mergenode.number");
        long mergeExtModelId = templateInfo.getLong("mergenode.id");
        DynamicObjectCollection srcDyns = QueryIntrDataHelper.queryMergeData(param.getModel().p2, mergeExtNum,
                param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2);
        // When there is no source data the method returns without deleting any existing target
        // rows.
        if (srcDyns == null || srcDyns.size() == 0) {
            return;
        }
        // Every property of bcm_extenddata_bus is copied from the source row, each one passing
        // through dealConvertData.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        ExtendsModel extendsModel = new ExtendsModel(mergeExtModelId);
        // Field metadata comes through the same common cache that executeConvertExtendModel uses.
        ExtendDataModelInfo extendDataModelInfo = generateExtDataInfo(extendsModel);
        Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
        // 转换字段对应转换倍率，key为编码，value为(是否乘，倍率)
        Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap =
                getCvtExtFieldRateMapPair(mergeExtModelId, cvtFieldToRateTypeMap, rateModel);
        // Inverts the field map for the converted fields, so each storage property name points to
        // its field number; if two fields map to one property, the first is kept.
        Map<String, String> mappedNumMap = cvtFieldToRateTypeMap.keySet().stream()
                .collect(Collectors.toMap(k -> extendDataModelInfo.getFieldMap().get(k), v -> v, (f, s) -> f));
        Set<String> cvtFieldSet = cvtFieldToRateTypeMap.keySet();
        List<DynamicObject> targetDyns = new ArrayList<>(srcDyns.size());
        for (DynamicObject srcDyn : srcDyns) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
            for (String field : fields) {
                // A property with a field number in the rate map is converted; every other
                // property, including one with no field number, is copied.
                dealConvertData(param.getModelNumber(), param.getScenario().p2, targetCurrency.p2,
                        mappedNumMap.get(field), field, cvtFieldSet, cvtExtFieldRateMap, srcDyn.get(field),
                        srcDyn.getString(DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ENGLISH)), obj);
                // Overwrites the copied currency with the target currency; it is set once per
                // field, but the final value is the same.
                obj.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), targetCurrency.p2);
            }
            targetDyns.add(obj);
        }
        // TX.required joins a caller's transaction if one exists, so the delete and the save
        // commit or roll back together.
        try (TXHandle tx = TX.required()) {
            try {
                IntrReportHelper.deleteExtData(param.getModel().p2, param.getEntity().p2, param.getScenario().p2,
                        param.getYear().p2, param.getPeriod().p2, targetCurrency.p2, mergeExtNum);
                SaveServiceHelper.save(targetDyns.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                tx.markRollback();
                log.error("--内部交易合并节点折算出现问题--:\n" + ThrowableHelper.toString(t));
                // Any failure marks the transaction for rollback, is logged and is rethrown as a
                // KDBizException.
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }
    }

    /**
     * Writes one field of a converted row, either converted with a rate or copied from the source
     * value.
     */
    private static void dealConvertData(String cubeNumber, String sceneNumber, String targetCurrency,
                                        String fieldNum, String fieldMapping, Set<String> cvtFieldSet,
                                        Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap,
                                        Object orginVal, String account, DynamicObject cvtData) {
        if (cvtFieldSet.contains(fieldNum)) {
            // 找出转换字段对应倍率的值
            Pair<Boolean, BigDecimal> ratePair = cvtExtFieldRateMap.get(fieldNum);
            // A converted field without a rate is left unset on the new row.
            if (ratePair == null) {
                return;
            }
            BigDecimal data = TypeConversionUtils.objToBigDecimal(orginVal);
            // Null or zero source values are also left unset instead of being written as zero.
            if (Objects.nonNull(data) && BigDecimal.ZERO.compareTo(data) != 0
                    && BigDecimal.ZERO.compareTo(ratePair.p2) != 0) {
                Integer scale = ConvertUtil.getCurrencyScale(cubeNumber, sceneNumber, targetCurrency, account);
                // For example, a value of 100 at rate 7 becomes 700 when multiplying, or
                // 14.285714285714286 when dividing to 15 decimals HALF_UP; the result is then
                // scaled for the target currency and account.
                BigDecimal realvalue =
                        ratePair.p1 ? data.multiply(ratePair.p2) : data.divide(ratePair.p2, 15, RoundingMode.HALF_UP);
                cvtData.set(fieldMapping, CurrencyScaleHandler.handleByScaleEnum(realvalue, scale));
            }
        } else {
            // Fields without a rate type are copied as read, including null values.
            cvtData.set(fieldMapping, orginVal);
        }
    }

    /**
     * 清除扩展分组下参与折算的扩展模型缓存
     *
     * @param modelId 模型id
     * @param groupId 扩展分组id
     */
    public static void clearExtGroupCache(Long modelId, Long groupId) {
        // Selects the group's enabled, convertible extension models with the same group-type
        // filter as getConvertExtModels, then drops the cached metadata of each one.
        QFBuilder qfBuilder = new QFBuilder("extendsgroup.id", "=", groupId);
        qfBuilder.add(new QFilter("isconvert", "=", '1'));
        qfBuilder.add(new QFilter("enable", "=", '1'));
        qfBuilder.add(new QFilter("extendsgroup.grouptype", "!=", "3"));
        DynamicObjectCollection extmodels = QueryServiceHelper.query("bcm_extendsmodel", "id", qfBuilder.toArray());
        extmodels.forEach(s -> {
            Long extModelId = s.getLong("id");
            clearExtModelCache(extModelId);
        });
    }

    /**
     * 清除特定扩展模型相关的缓存
     *
     * @param extModelId 扩展模型Id
     */
    public static void clearExtModelCache(Long extModelId) {
        // Starts-with invalidation on the exact key built in generateExtDataInfo for this
        // extension model.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(PREFIX + extModelId + "ExtendDataModelInfo");
    }

    /**
     * @param model  模型信息
     * @param org    组织信息
     * @param year   财年信息
     * @param period 期间信息
     * @param scene  场景信息
     * @return 基本规则执行逻辑
     */
    private static BizRuleExecuteService getBizRuleExecuteService(SimpleItem model, SimpleItem org, SimpleItem year,
                                                                  SimpleItem period, SimpleItem scene) {
        // Builds a fresh context and rule service for the given org, so rules can run for
        // descendants as well as for the org in the context.
        ExecuteContext exeCtx = new ExecuteContext(model, org, year, period, scene, false);
        return new BizRuleExecuteService(exeCtx);
    }

    /**
     * 判断模型下是否存在扩展维度
     *
     * @param modelId 模型id
     * @return 是否存在扩展维度
     */
    private static boolean checkIsExistExtDimension(Long modelId) {
        // Memoised per thread; true when any bcm_dimension_ext row belongs to the model.
        return (Boolean) ThreadCache.get("checkIsExistExtDimension" + modelId, () -> {
            QFilter qFilter = new QFilter("model", "=", modelId);
            return QueryServiceHelper.exists("bcm_dimension_ext", qFilter.toArray());
        });
    }
}
