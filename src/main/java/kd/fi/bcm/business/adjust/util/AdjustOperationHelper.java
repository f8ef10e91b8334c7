/*
 * Static helpers for bcm adjustment ledgers and their entries: batched SQL writes, per-thread
 * cached version parameters, matching of internal-company members, copying permission classes, and
 * OLAP data-lock checks. They also reset and clone ledgers, assign code-rule numbers, check
 * debit/credit balance, fill the olap org field, and validate then save ledgers. The lock checks
 * share one flow: return empty unless the model has a lock dimension and a lock plan, turn each
 * entry's member ids into numbers through BcmThreadCache, ask one LockScope per entry, and publish
 * a trace log. saveDataWithCheck runs the validators first. Its private saveData then expands
 * multi-currency entries and writes heads and entries inside one PlatUtil.executeWithTXNew
 * callback, where linkage ledgers are also built.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckContext;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustDataCheckBM;
import kd.fi.bcm.business.adjust.model.IAdjustDataModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustBaseInfoCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOlapLockValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.dimension.datalock.LockScope;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.NewDynamicModel;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no instance state: every member is static and the logger is the only field.
 */
public class AdjustOperationHelper {

    /**
     * Used only by the fillAdjustDataOfOlapOrg overloads, which log at error level when watch
     * debugging is on.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustOperationHelper.class);

    /**
     * 批量执行脚本，并清空置入参数
     *
     * @param insertSql sql脚本
     * @param obParams params
     * @param batchSize 达到该数量时执行
     * @param isForceRun 是否强制执行
     */
    public static void executeDBBatch(String insertSql, List<Object[]> obParams, int batchSize, boolean isForceRun) {
        // An empty parameter list is a no-op even when isForceRun is set, so a final flush with
        // nothing pending sends no statement.
        if (CollectionUtil.isEmpty(obParams)) {
            return;
        }
        // Example with batchSize 500: the call returns without writing while 499 rows are pending,
        // sends all 500 once the 500th is added, and a final call with isForceRun true sends a
        // remainder such as 37 rows.
        if (isForceRun || obParams.size() >= batchSize) {
            DB.executeBatch(DBRoute.of("bcm"), insertSql, obParams);
            // Clearing the caller's list after the write lets the same list collect the next
            // batch, so its contents cannot be read back afterwards.
            obParams.clear();
        }
    }

    /**
     * 创建计算上下文
     *
     * @param modelId modelId
     * @param sceneId sceneId
     * @param yearId yearId
     * @param periodId periodId
     * @return VersionParam
     */
    public static VersionParam createVersionParam(long modelId, long sceneId, long yearId, long periodId) {
        // The cache key is the scene, year and period ids plus a fixed label; modelId is passed
        // only to the constructor and is not part of the key.
        return (VersionParam) BcmThreadCache.get(sceneId, yearId, periodId, "createVersionParam", () -> new VersionParam(modelId, sceneId, yearId, periodId));
    }

    /**
     * 数据构建中抛出异常加入excel行号
     *
     * @param row 出错行
     * @param log 具体内容
     */
    public static String packRowPfix(Integer row, String log) {
        // The localized template puts the row number first and the message second, e.g. row 12
        // with message X yields the row-12 prefix followed by X.
        return String.format(ResManager.loadKDString("第%1$s行 : %2$s", "AdjustOperationHelper_1", "fi-bcm-business", new Object[0]), row, log);
    }

    /**
     * 判断往来组织是否在上级成员下且未失效
     *
     * @param param param
     * @param pNum 上级成员
     * @param icItemNum 往来组织
     * @return bool
     */
    public static boolean isMatchIcItem(VersionParam param, String pNum, String icItemNum) {
        // A number unknown in the InternalCompany dimension returns false at once.
        IDNumberTreeNode icNode = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(param.getModelId()), "InternalCompany", icItemNum);
        if (icNode == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        // The root InternalCompany member means no parent restriction (null). Any other parent is
        // wrapped in '!' delimiters, so for parent A1 the search text is !A1!, which is not found
        // inside a long number that contains !A10!.
        String newPNum = "InternalCompany".equals(pNum) ? null : "!" + pNum + "!";
        // Members that ICVersionServiceHelper reports as invalid for this version fail the test
        // even when they sit under the parent.
        Set<Long>  invalidIC = ICVersionServiceHelper.getInvalidIdByParent(param);
        Predicate<IDNumberTreeNode> test = ic -> (null == newPNum || ic.getLongNumber().contains(newPNum)) && !invalidIC.contains(ic.getId());
        // A member can also appear through share nodes; it matches if the primary node or any
        // share node passes both tests, and a null share list is treated as empty.
        return test.test(icNode) || Optional.ofNullable(icNode.getShareNodes()).orElseGet(Collections::emptyList).stream().anyMatch(test);

    }

    /**
     * 根据权限范围匹配往来组织的编码
     *
     * @param param param
     * @param memNum memberNum
     * @param rangeEnum rangeEnum
     * @return {@link Set<String> }
     */
    public static Set<String> queryIcMemberNumbersByRange(VersionParam param, String memNum, RangeEnum rangeEnum) {
        // Goes through BcmThreadCache.get with the label, param, member number and range as the
        // key arguments and the lambda as the loader.
        return (Set<String>) BcmThreadCache.get("queryIcMemberNumbersByRange", param, memNum, rangeEnum, () -> {
            String modelNum = MemberReader.findModelNumberById(param.getModelId());
            IDNumberTreeNode icNode = BcmThreadCache.findMemberByNum(modelNum, "InternalCompany", memNum);
            Set<String> result = Sets.newHashSet();
            // The range item is built from the node's id, long number and number plus the range
            // value; matchItem4Ic calls the consumer for each matching internal-company member,
            // and the consumer adds its number.
            MembRangeItem membRangeItem = new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(),
                    icNode.getNumber(), rangeEnum.getValue(), false, param.getModelId());
            membRangeItem.matchItem4Ic(param, item -> result.add(item.number));
            return result;
        });
    }

    /**
     * 根据权限范围匹配往来组织的id
     *
     * @param param param
     * @param memId memberId
     * @param rangeEnum rangeEnum
     * @return {@link Set<Long> }
     */
    public static Set<Long> queryIcMemberIdsByRange(VersionParam param, long memId, RangeEnum rangeEnum) {
        return (Set<Long>) BcmThreadCache.get("queryIcMemberIdsByRange", param, memId, rangeEnum, () -> {
            String modelNum = MemberReader.findModelNumberById(param.getModelId());
            // Same as queryIcMemberNumbersByRange, but it starts from a member id and collects
            // ids, casting each item.id to Long.
            IDNumberTreeNode icNode = BcmThreadCache.findNodeById(modelNum, "InternalCompany", memId);
            Set<Long> result = Sets.newHashSet();
            MembRangeItem membRangeItem = new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(),
                    icNode.getNumber(), rangeEnum.getValue(), false, param.getModelId());
            membRangeItem.matchItem4Ic(param, item -> result.add((Long) item.id));
            return result;
        });
    }

    /**
     * Copies each source ledger's permission class to its target ledger. It reads the
     * bcm_permclass_entity links of the source ids, builds a new link for every target whose
     * source has a valid class, then replaces all links of the targets.
     */
    public static void clonePermClassFromSrcAdjust(long modelId, Map<Long, Long> src2tarAdjustMap) {
        Map<Long, Long> permClassMap = new HashMap<>(16);
        QFBuilder range = new QFBuilder("model", "=", modelId)
                .and("entityname", "=", "bcm_rptadjust").add("entityid", "in", src2tarAdjustMap.keySet());
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_permclass_entity", "entityid,permclass.id",
                range.toArray(), null)) {
            // If a source ledger has several link rows, the last one read wins because put
            // overwrites.
            ds.forEachRemaining(permClass -> permClassMap.put(permClass.getLong("entityid"), permClass.getLong("permclass.id")));
        }
        List<DynamicObject> list = new ArrayList<>(src2tarAdjustMap.size());
        src2tarAdjustMap.forEach((src, tar) -> {
            // Pairs with an invalid source or target id, as judged by LongUtil.isvalidLong, are
            // skipped, as are sources with no class found (the default 0 fails the same check).
            if (LongUtil.isvalidLong(src) && LongUtil.isvalidLong(tar)) {
                long permClassId = permClassMap.getOrDefault(src, 0L);
                if (LongUtil.isvalidLong(permClassId)) {
                    DynamicObject permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                    permClassDy.set("entityname", "bcm_rptadjust");
                    permClassDy.set("entityid", tar);
                    permClassDy.set("model", modelId);
                    permClassDy.set("permclass", permClassId);
                    list.add(permClassDy);
                }
            }
        });

        PlatUtil.executeWithTX(txHandle -> {
            // Every target id in the map is deleted, including targets whose source had no class,
            // so those targets end with no link. Delete runs before save inside the one callback,
            // so the newly built links are not removed.
            DeleteServiceHelper.delete("bcm_permclass_entity", new QFBuilder("entityid", "in", src2tarAdjustMap.values()).toArray());
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        });
    }

    /**
     * 检查台账及其联动台账、分摊台账的数据锁定
     *
     * @param adjustIds 抵销台帐ID集合
     * @return Map<抵销台帐ID, Table<台帐ID, 分录ID, 锁定信息>>
     */
    public static Map<Long, HashBasedTable<Long, Long, List<String>>> batchCheckOlapDataLockByLinkIds(String specialSourceKey, AbstractContext ctx,
                                                                                                      Collection<Long> adjustIds,
                                                                                                      Function<Pair<IDynamicObjectModel, List<Pair<String, String>>>, String> func) {
        // Maps each requested ledger id to a table whose rows are the ledger itself, its linkage
        // ledger or its share ledgers, whose columns are locked entry ids, and whose values are
        // the lock stage texts.
        Map<Long, HashBasedTable<Long, Long, List<String>>> result = new HashMap<>(16);
        // With no lock dimension on the model, or no lock plan for the context's scenario, year
        // and period, nothing can be locked and an empty map is returned.
        if (!LockScopeServiceHelper.isExistLockDim(ctx.getModelId()) || !StageServiceHelper.isExistLockPlan(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId())) {
            return result;
        }

        //1 取出联动关系与分摊关系
        Map<Long, Long> src2LinkRelationMap = new HashMap<>();
        HashMultimap<Long, Long> src2ShareRelationMap = HashMultimap.create();
        QFBuilder sourceFilter = new QFBuilder("model", "in", ctx.getModelId());
        // Loads both the requested ledgers and the ledgers whose linkagelinksource points at one
        // of them, so links in either direction are seen.
        sourceFilter.and(new QFilter("id", "in", adjustIds).or("linkagelinksource", "in", adjustIds));
        Set<String> selectFields = new HashSet<>(Arrays.asList("entrysource", "linkagelinksource", "id", "shareentry.shareadjust"));
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(selectFields, sourceFilter, null, -1)) {
            ds.forEachRemaining(adjust -> {
                long adjustId = adjust.getLong("id");
                String entrySource = adjust.getString("entrysource");

                long linkSourceId = adjust.getLong("linkagelinksource");
                // Only ledgers whose entry source is SOURCE or SHARE and whose linkage source is
                // non-zero are recorded as ledger to linked ledger.
                if (linkSourceId != 0 && (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrySource) || ElimHeaderSourceEnum.SHARE.getValue().equals(entrySource))) {
                    src2LinkRelationMap.put(adjustId, linkSourceId);
                }
                // For SOURCE and SOURCE_LINKAGE ledgers the share ledger id of the row is added;
                // the multimap keeps every distinct share id seen for a ledger, and any 0 stored
                // here is dropped from the id set below.
                if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrySource) || ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrySource)) {
                    src2ShareRelationMap.put(adjustId, adjust.getLong("shareentry.shareadjust"));
                }
            });
        }

        //2 检查锁定
        Set<Long> adjustIdSet = new HashSet<>(16);
        adjustIdSet.addAll(adjustIds);
        adjustIdSet.addAll(src2LinkRelationMap.keySet());
        adjustIdSet.addAll(src2LinkRelationMap.values());
        adjustIdSet.addAll(src2ShareRelationMap.keySet());
        adjustIdSet.addAll(src2ShareRelationMap.values());
        // Zero and null ids from empty link or share fields are removed before the entries are
        // queried.
        adjustIdSet.remove(0L);
        adjustIdSet.remove(null);

        //3 根据联动关系取结果
        //3-1 首先检查的ID覆盖其数据锁定 ResultMap<主台账ID, table<主台账ID, 分录ID, 锁定数据> >
        //3-2 如果存在联动关系，联动台账也被数据锁定 ResultMap<主台账ID, table<联动台账ID, 分录ID, 锁定数据> >
        //3-3 分摊关系也被数据锁定 ResultMap<主台账ID, table<分摊台账ID, 分录ID, 锁定数据> >
        HashBasedTable<Long, Long, List<String>> dataLock = batchCheckOlapDataLockByModel(specialSourceKey, ctx,
                queryElimEntriesForLockCheck(ctx.getModelId(), adjustIdSet), func);
        // Only the requested ids get entries in the result; computeIfAbsent creates a ledger's
        // table on its first locked entry, so ledgers with no locked entry are absent from the
        // map.
        for (Long adjustId : adjustIds) {
            dataLock.row(adjustId).forEach((c, v) -> result.computeIfAbsent(adjustId, k -> HashBasedTable.create()).put(adjustId, c, v));
            // Locks of the linked ledger are filed under the requested ledger in the linked
            // ledger's row, e.g. requested 10 linked to 20 with entry 201 locked gives result[10]
            // row 20, column 201.
            if (src2LinkRelationMap.containsKey(adjustId)) {
                long linkId = src2LinkRelationMap.get(adjustId);
                dataLock.row(linkId).forEach((c, v) -> result.computeIfAbsent(adjustId, k -> HashBasedTable.create()).put(linkId, c, v));
            }
            // HashMultimap.get returns an empty set for a ledger with no shares, so the loop
            // simply does nothing.
            src2ShareRelationMap.get(adjustId).forEach(shareId ->
                    dataLock.row(shareId).forEach((c, v) -> result.computeIfAbsent(adjustId, k -> HashBasedTable.create()).put(shareId, c, v))
            );
        }
        return result;
    }

    /**
     * Same lock check as batchCheckOlapDataLockByLinkIds but only for the given ledgers, with no
     * linkage or share relations followed; returns the flat table of ledger id, entry id and lock
     * stages.
     */
    public static HashBasedTable<Long, Long, List<String>> batchCheckOlapDataLockByIds(String specialSourceKey, AbstractContext ctx, Collection<Long> adjustIds,
                                                                                         Function<Pair<IDynamicObjectModel, List<Pair<String, String>>>, String> func) {
        if (!LockScopeServiceHelper.isExistLockDim(ctx.getModelId()) || !StageServiceHelper.isExistLockPlan(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId())) {
            return HashBasedTable.create();
        }
        return batchCheckOlapDataLockByModel(specialSourceKey, ctx, queryElimEntriesForLockCheck(ctx.getModelId(), adjustIds), func);
    }

    /**
     * Loads only the default-currency entries of the given ledgers as DataSet rows, with the
     * listed fields plus every dimension's mapped field and its number.
     */
    private static List<IDynamicObjectModel> queryElimEntriesForLockCheck(long modelId, Collection<Long> adjustIdSet) {
        // 只查询锁定检查所需的字段
        Set<String> fields = new HashSet<>(16);
        fields.add("groupnum");
        fields.add("dseq");
        fields.add("merge");
        fields.add("id");
        fields.add("model");
        fields.add("adjust");
        fields.add("adjust.id");
        fields.add("adjust.number");
        SchemeContext ctx = new SchemeContext(modelId);
        // Adding each dimension's mapped field means the dimension values that
        // batchCheckOlapDataLockByModel reads, including the lock dimension's field, come back
        // with the rows.
        ctx.getDimensions().forEach(dim -> {
            fields.add(dim.getFieldmapped());
            fields.add(dim.getFieldmapped() + ".number");
        });
        // isdefaultcurrency is matched against the string 1, so rows marked non-default-currency
        // are never checked.
        QFilter[] filters = {new QFilter("adjust", "in", adjustIdSet), new QFilter("isdefaultcurrency", "in", "1")};
        return AdjustQueryServiceHelper.loadDataFromDB(AdjustLoadTypeEnum.DataSetRow, "bcm_rptadjustdata", String.join(",", fields), filters, null);
    }

    /**
     * Returns a table of ledger id to entry id to the matched lock stages, each pair formatted
     * with the pattern %s(%s); it also publishes a trace log tagged with every locked entry.
     */
    public static HashBasedTable<Long, Long, List<String>> batchCheckOlapDataLockByModel(String specialSourceKey, AbstractContext ctx, Collection<IDynamicObjectModel> entityDataList,
                                                                                     Function<Pair<IDynamicObjectModel, List<Pair<String, String>>>, String> func) {
        HashBasedTable<Long, Long, List<String>> resultMap = HashBasedTable.create();
        if (!LockScopeServiceHelper.isExistLockDim(ctx.getModelId()) || !StageServiceHelper.isExistLockPlan(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId())) {
            return resultMap;
        }

        if (CollectionUtil.isEmpty(entityDataList)) {
            return resultMap;
        }
        // Model, scenario, year and period come from the first entry only, so every entry in the
        // collection is treated as belonging to them; the lock dimension is then checked again for
        // that entry's model.
        IDynamicObjectModel tempEntry = entityDataList.iterator().next();
        long modelId = tempEntry.getBaseDataId("model");
        if (!LockScopeServiceHelper.isExistLockDim(modelId)) {
            return resultMap;
        }
        long scenarioId = tempEntry.getBaseDataId("scenario");
        long yearId = tempEntry.getBaseDataId("year");
        long periodId = tempEntry.getBaseDataId("period");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = BcmThreadCache.findNodeById(modelNum, "Scenario", scenarioId).getNumber();
        String yearNum = BcmThreadCache.findNodeById(modelNum, "Year", yearId).getNumber();
        String periodNum = BcmThreadCache.findNodeById(modelNum, "Period", periodId).getNumber();
        // The currencies of all entries are collected so that one LockScope query covers every
        // currency present.
        Set<String> currencySet = entityDataList.stream().map(p -> BcmThreadCache.findNodeById(modelNum, "Currency", p.getBaseDataId("currency")).getNumber()).collect(Collectors.toSet());
        // SchemeContext is cached in ThreadCache per model; if the scheme has no dimension with
        // the configured lock number, lockDim is null and an empty table is returned.
        Dimension lockDim = ((SchemeContext) ThreadCache.get("SchemeContext_" + modelId, () -> SchemeContext.getInstance(modelId)))
                .getDimensionByNumber(LockScopeServiceHelper.getLockDimNumber(modelId));
        if (lockDim == null) {
            return resultMap;
        }
        AdjustCheckContext _ctx = new AdjustCheckContext(modelId, scenarioId, yearId, periodId);
        LockScope lockScope = LockScopeServiceHelper.queryLockScope(modelId, sceneNum, Collections.singleton(yearNum), Collections.singleton(periodNum), currencySet);
        for (IDynamicObjectModel entry : entityDataList) {
            String processNum = BcmThreadCache.findNodeById(modelNum, "Process", entry.getBaseDataId("process")).getNumber();
            String currencyNum = BcmThreadCache.findNodeById(modelNum, "Currency", entry.getBaseDataId("currency")).getNumber();
            String entityNum;
            // For a merge-related process the lock is tested on the entry's merge node, otherwise
            // on its own entity.
            if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                entityNum = BcmThreadCache.findNodeById(modelNum, "Entity", entry.getBaseDataId("merge")).getNumber();
            } else {
                entityNum = BcmThreadCache.findNodeById(modelNum, "Entity", entry.getBaseDataId("entity")).getNumber();
            }
            String lockDimMemNum = BcmThreadCache.findNodeById(modelNum, lockDim.getNumber(), entry.getBaseDataId(lockDim.getFieldmapped())).getNumber();
            // isLock answers for the year, period, currency, entity and lock member combination;
            // p1 says whether it is locked and p2 holds the matching pairs.
            Pair<Boolean, List<Pair<String, String>>> lockPair = lockScope.isLock(yearNum, periodNum, currencyNum, entityNum, lockDimMemNum);
            if (lockPair.p1) {
                List<String> lockList = lockPair.p2.stream().map(p -> String.format("%s(%s)", p.p1, p.p2)).collect(Collectors.toList());
                resultMap.put(entry.getBaseDataId("adjust"), entry.getBaseDataId("id"), lockList);
                String lockInfo = String.format(ResManager.loadKDString("%1$s|%2$s|%3$s|(锁定阶段-%4$s)", "AdjustOperationHelper_7", "fi-bcm-business", new Object[0]),
                        entry.getString("groupnum"), entry.getString("dseq"), Arrays.toString(new String[]{entityNum, currencyNum, lockDimMemNum}), lockList);
                // With a func, its text for the entry and the lock pairs is placed before the
                // localized text; each tag holds group number, sequence, the entity, currency and
                // lock member, and the stage list.
                _ctx.getTraceLog().addTag(func == null ? lockInfo : (func.apply(Pair.onePair(entry, lockPair.p2)) + lockInfo), () -> "");
            }
        }

        // Dimension keys, operation type and source key are set, and the log is published once
        // after the loop, even when no entry was locked.
        _ctx.getTraceLog().setDimKeys(Arrays.asList("Entity", "Currency", lockDim.getNumber()));
        _ctx.getTraceLog().setOperTypeEnum(AdjustOperTypeEnum.OLAPDATALOCKCHECK_OPERATION);
        _ctx.getTraceLog().setSpecialSourceKey(specialSourceKey);
        _ctx.getTraceLog().publish();
        return resultMap;
    }

    /**
     * 批量检查OLAP的数据锁定
     *
     * @param ctx ctx
     * @param entityDataList entityDataList
     */
    public static HashBasedTable<Long, Long, List<String>> batchCheckOlapDataLock(String specialSourceKey, AbstractContext ctx, Collection<DynamicObject> entityDataList, Function<Pair<DynamicObject, List<Pair<String, String>>>, String> func) {
        // Same algorithm as batchCheckOlapDataLockByModel for DynamicObject entries, with ids read
        // through DynUtils.getBaseId.
        HashBasedTable<Long, Long, List<String>> resultMap = HashBasedTable.create();
        if (!LockScopeServiceHelper.isExistLockDim(ctx.getModelId()) || !StageServiceHelper.isExistLockPlan(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId())) {
            return resultMap;
        }

        if (CollectionUtil.isEmpty(entityDataList)) {
            return resultMap;
        }
        DynamicObject tempEntry = entityDataList.iterator().next();
        // Only the model id comes from the first entry, and its lock dimension is checked again
        // for that model.
        long modelId = DynUtils.getBaseId("batchCheckOlapDataLock", tempEntry, "model");
        if (!LockScopeServiceHelper.isExistLockDim(modelId)) {
            return resultMap;
        }
        // Unlike the IDynamicObjectModel version, scenario, year and period come from the context,
        // not from the first entry.
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = BcmThreadCache.findNodeById(modelNum, "Scenario", scenarioId).getNumber();
        String yearNum = BcmThreadCache.findNodeById(modelNum, "Year", yearId).getNumber();
        String periodNum = BcmThreadCache.findNodeById(modelNum, "Period", periodId).getNumber();
        Set<String> currencySet = entityDataList.stream().map(p -> BcmThreadCache.findNodeById(modelNum, "Currency",
                        DynUtils.getBaseId("batchCheckOlapDataLock", p, "currency")).getNumber())
                .collect(Collectors.toSet());
        Dimension lockDim = ((SchemeContext) ThreadCache.get("SchemeContext_" + modelId, () -> SchemeContext.getInstance(modelId)))
                .getDimensionByNumber(LockScopeServiceHelper.getLockDimNumber(modelId));
        if (lockDim == null) {
            return resultMap;
        }
        AdjustCheckContext _ctx = new AdjustCheckContext(modelId, scenarioId, yearId, periodId);
        LockScope lockScope = LockScopeServiceHelper.queryLockScope(modelId, sceneNum, Collections.singleton(yearNum), Collections.singleton(periodNum), currencySet);
        for (DynamicObject entry : entityDataList) {
            String processNum = BcmThreadCache.findNodeById(modelNum, "Process", DynUtils.getBaseId("batchCheckOlapDataLock", entry, "process")).getNumber();
            String currencyNum = BcmThreadCache.findNodeById(modelNum, "Currency", DynUtils.getBaseId("batchCheckOlapDataLock", entry, "currency")).getNumber();
            String entityNum;
            if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                entityNum = BcmThreadCache.findNodeById(modelNum, "Entity", DynUtils.getBaseId("batchCheckOlapDataLock", entry, "merge")).getNumber();
            } else {
                entityNum = BcmThreadCache.findNodeById(modelNum, "Entity", DynUtils.getBaseId("batchCheckOlapDataLock", entry, "entity")).getNumber();
            }
            String lockDimMemNum = BcmThreadCache.findNodeById(modelNum, lockDim.getNumber(), DynUtils.getBaseId("batchCheckOlapDataLock", entry, lockDim.getFieldmapped())).getNumber();
            Pair<Boolean, List<Pair<String, String>>> lockPair = lockScope.isLock(yearNum, periodNum, currencyNum, entityNum, lockDimMemNum);
            if (lockPair.p1) {
                List<String> lockList = lockPair.p2.stream().map(p -> String.format("%s(%s)", p.p1, p.p2)).collect(Collectors.toList());
                String lockInfo = String.format(ResManager.loadKDString("%1$s|%2$s|%3$s|(锁定阶段-%4$s)", "AdjustOperationHelper_7", "fi-bcm-business", new Object[0]),
                        entry.getString("groupnum"), entry.getString("dseq"), Arrays.toString(new String[]{entityNum, currencyNum, lockDimMemNum}), lockList);
                resultMap.put(DynUtils.getBaseId("batchCheckOlapDataLock", entry, "adjust"), DynUtils.getBaseId("batchCheckOlapDataLock", entry, "id"), lockList);
                _ctx.getTraceLog().addTag(func == null ? lockInfo : (func.apply(Pair.onePair(entry, lockPair.p2)) + lockInfo), () -> "");
            }
        }
        _ctx.getTraceLog().setDimKeys(Arrays.asList("Entity", "Currency", lockDim.getNumber()));
        _ctx.getTraceLog().setOperTypeEnum(AdjustOperTypeEnum.OLAPDATALOCKCHECK_OPERATION);
        _ctx.getTraceLog().setSpecialSourceKey(specialSourceKey);
        _ctx.getTraceLog().publish();
        return resultMap;
    }

    /**
     * 判断是否为多币种抵销
     */
    public static boolean isMultipleCurrencyElim(IDynamicObjectModel elim) {
        // Either the multiplecurrency flag or a loaded pre-conversion currency object marks the
        // ledger; a plain id or null in cvtbeforecurrency does not pass the instanceof test.
        return elim.getBoolean("multiplecurrency") || (elim.get("cvtbeforecurrency") instanceof DynamicObject);
    }

    /**
     * 正向抵销 + 逆向抵销，重置内容
     *
     * @param newElim 新抵销台账
     * @param isNoKeepSpreadJson 是否不保留关联关系
     */
    public static void resetElim(IDynamicObjectModel newElim, boolean isNoKeepSpreadJson) {
        // 重置共享分录
        newElim.getDynamicObjectCollection("shareentry").clear();
        // 重置合并范围
        newElim.set("allshareorg", null);
        // With share entries and the org scope cleared above, the copy is forced to the SOURCE
        // entry source, so it is treated as neither a share nor a linkage ledger.
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        // 不保留关联关系时清空
        if (isNoKeepSpreadJson) {
            // spreadjson and data are kept unless isNoKeepSpreadJson is true.
            newElim.set("spreadjson", null);
            newElim.set("data", null);
        }
        // 重置扩展信息
        newElim.set("extend", null);
        // 重置来源发起信息
        newElim.set("extendfrom", null);
        // 重置提交人信息
        newElim.set("submitter", null);
        // The submit, ratify, review, callback, modify and create fields are all nulled, so none
        // of the source ledger's workflow people or times carry over to the copy.
        newElim.set("submittime", null);
        newElim.set("cancelsubmitter", null);
        newElim.set("cancelsubmittime", null);
        // 重置审核人信息
        newElim.set("ratifier", null);
        newElim.set("ratifytime", null);
        newElim.set("cancelratifier", null);
        newElim.set("cancelratifytime", null);
        // 重置复核人信息
        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);
        // 重置退回人信息
        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);
        // 重置修改人信息
        newElim.set("modifier", null);
        newElim.set("modifytime", null);
        // 重置新增人信息
        newElim.set("creator", null);
        newElim.set("createtime", null);
        // 重置检查状态
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        // 重置连续标记
        newElim.set("iscontinuous", 1);
        // 重置联动来源
        newElim.set("linkagelinksource", 0L);
        // 重置抵销状态
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());

        //清空变更记录
        newElim.set("checkrecord", null);

    }

    /**
     * 重置抵销台账通用分录内容
     *
     * @param newElim 新抵销台账
     */
    public static void resetElimCommonEntries(IDynamicObjectModel newElim) {

        // A null ledger is ignored.
        if (newElim == null) {
            return;
        }
        // 通用分录信息
        DynamicObjectCollection coms = newElim.getDynamicObjectCollection("commembentry");
        for (DynamicObject commembentry : coms) {
            String dimNum = commembentry.getString("comdimension.number");
            // Row ids are cleared so the copied rows carry no id of the source ledger's rows.
            commembentry.set("id", null);
            // Scenario, Year, Period and AuditTrail rows take the new ledger's header values; rows
            // of any other dimension keep their copied member.
            switch (dimNum) {
                case "Scenario":
                    commembentry.set("commembid", newElim.getBaseDataId("scenario"));
                    break;
                case "Year":
                    commembentry.set("commembid", newElim.getBaseDataId("year"));
                    break;
                case "Period":
                    commembentry.set("commembid", newElim.getBaseDataId("period"));
                    break;
                case "AuditTrail":
                    commembentry.set("commembid", newElim.getBaseDataId("audittrail"));
                    break;
                default:
            }
        }
        // 通用维度排列分录
        DynamicObjectCollection spreadMembEntries = newElim.getDynamicObjectCollection("spreadmembentry");
        // Spread-member rows only lose their ids; their members are left as copied.
        spreadMembEntries.forEach(spreadmemb -> spreadmemb.set("id", null));

    }

    /**
     * 复制分录并清空id，不支持的类型返回null
     *
     * @param tempEntry 临时新的实体
     * @return IDynamicObjectModel bindDy
     */
    public static IDynamicObjectModel cloneNewEntry(IDynamicObjectModel tempEntry) {
        IDynamicObjectModel obj;
        // A loaded model is deep-copied with copy(true), and a DataSet row is rebuilt field by
        // field into a new bcm_rptadjustdata model; any other implementation returns null, which
        // callers have to handle.
        if (tempEntry instanceof LoadDynamicModel) {
            obj = tempEntry.copy(true);
        } else if (tempEntry instanceof DataSetDynamicModel) {
            obj = new NewDynamicModel("cloneNewEntry", "bcm_rptadjustdata");
            for (String field : ((DataSetDynamicModel) tempEntry).getRowMeta().getFieldNames()) {
                obj.set(field, tempEntry.get(field));
            }
        } else {
            return null;
        }
        // Clearing id makes the clone a new entry rather than the original row.
        obj.set("id", null);
        return obj;
    }

    /**
     * 处理明细分录生效实体
     *
     * @param entryClone bindDy
     * @return String
     */
    public static String dealEntryEffectEntity(IDynamicObjectModel entryClone) {
        // Returns null when nothing changed or the process is not merge-related; otherwise it
        // returns a message describing the removal or replacement of the entry's org.
        long modelId = entryClone.getBaseDataId("model");
        String modelNum = MemberReader.findModelNumberById(modelId);
        // 处理明细分录组织
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(modelNum, entryClone.getBaseDataId("process"));
        String msg = null;
        // 如果是合并流程，检查组织在当前组织架构下是否生效
        if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
            IDNumberTreeNode oldOrgNode = BcmThreadCache.findNodeById(modelNum, "Entity", entryClone.getBaseDataId("entity"));
            // 查询有效组织
            Set<Long> effOrgList = InvestServiceHelper.queryEffectiveOrgList(modelId, entryClone.getBaseDataId("scenario"),
                    entryClone.getBaseDataId("year"), entryClone.getBaseDataId("period"), entryClone.getBaseDataId("merge"),
                    oldOrgNode.getNumber());
            // With no effective org the entity is cleared and the message names the old org's
            // number and name.
            if (CollectionUtil.isEmpty(effOrgList)) {
                entryClone.set("entity", null);
                msg = String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s在当前组织架构找不到链路生效且参与合并的组织;",
                        "AdjustOperationHelper_2", "fi-bcm-business", new Object[0]),
                        entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName());
            } else if (!effOrgList.contains(oldOrgNode.getId())) {
                // 替换为第一个有效组织
                DynamicObject orgDy = AdjustQueryServiceHelper.loadSingle(modelNum, "bcm_entitymembertree", effOrgList.iterator().next());
                entryClone.set("entity", orgDy);
                msg = String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s进行了替换,（%5$s->%6$s）;",
                        "AdjustOperationHelper_3", "fi-bcm-business", new Object[0]),
                        entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName(),
                        oldOrgNode.getLongNumber(), orgDy.getString("longnumber"));
            }
            // 填充多维分析视图组织
            AdjustOperationHelper.fillAdjustDataOfOlapOrg(modelNum, entryClone, Boolean.TRUE);
        }
        // In the merge case the olaporg field is refilled just before this return, based on
        // whatever entity the entry now holds.
        return msg;
    }

    /**
     * 结转年处理
     *
     * @param versionParam versionParam
     * @param entryClone entryClone
     */
    public static void changeCarryYearAdjustElim(VersionParam versionParam, IDynamicObjectModel entryClone, List<LossCarryScheme> lossCarrySchemes) {
        String modelNum = MemberReader.findModelNumberById(versionParam.getModelId());
        // 维度字段与成员编码的组合
        Map<String, String> dimComb = new HashMap<>(16);
        // Without any carry scheme the entry is left unchanged.
        if (!CollectionUtil.isEmpty(lossCarrySchemes)) {
            long memId = 0;
            // The map's keys are the mapped fields of the loss-carry dimensions. Entity uses merge
            // or entity depending on the process; scenario, year and period come from versionParam
            // rather than the entry; any other dimension uses the entry's own field.
            for (Dimension dim : LossCarryScheme.getLossCarryDimCtx(versionParam.getModelId()).getDimensions()) {
                // 公司
                if ("Entity".equals(dim.getNumber())) {
                    String processNum = BcmThreadCache.findNodeById(modelNum, "Process", entryClone.getBaseDataId("process")).getNumber();
                    if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                        memId = entryClone.getBaseDataId("merge");
                    } else {
                        memId = entryClone.getBaseDataId("entity");
                    }
                } else if ("Scenario".equals(dim.getNumber())) {
                    memId = versionParam.getSceneId();
                } else if ("Year".equals(dim.getNumber())) {
                    memId = versionParam.getYearId();
                } else if ("Period".equals(dim.getNumber())) {
                    memId = versionParam.getPeriodId();
                } else {
                    memId = entryClone.getBaseDataId(dim.getFieldmapped());
                }
                dimComb.put(dim.getFieldmapped(), BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memId).getNumber());
            }
            // The entry's underlying data is cast to DynamicObject, so the entry has to wrap one
            // for this call.
            AdjustmentServiceHelper.changeCarryYearAdjustElim(versionParam, dimComb, lossCarrySchemes, (DynamicObject) entryClone.getData());
        }

    }

    /**
     * 应用明细分录精度
     *
     * @param modelId     modelId
     * @param sceneNum    场景编码
     * @param entryClone  entryClone
     */
    public static void dealEntryPrecision(long modelId, String sceneNum, IDynamicObjectModel entryClone) {
        String currencyNum = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Currency",
                entryClone.getBaseDataId("currency")).getNumber();
        String accountNum = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Account",
                entryClone.getBaseDataId("account")).getNumber();
        // The scale is looked up for the given scene together with the entry's currency and
        // account numbers.
        int precision = CurrencyScaleHandler.getNewCurrencyScale(modelId, sceneNum, currencyNum, accountNum);
        // All six amounts are rounded HALF_UP to that scale, e.g. with precision 2, 10.005 becomes
        // 10.01 and 10.004 becomes 10.00.
        entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));
    }

    /**
     * 设置抵销台账编码
     *
     * @param entityId       entityId
     * @param entityDataList entityList
     */
    public static void batchSetNumbers(String entityId, List<DynamicObject> entityDataList) {
        // Numbers are assigned by list position, using the order of the list that batchGetNumbers
        // returns.
        List<String> batchNumberResult = batchGetNumbers(entityId, entityDataList);

        for (int i = 0; i < entityDataList.size(); i++) {
            DynamicObject entityData = entityDataList.get(i);
            entityData.set("number", batchNumberResult.get(i));
        }
    }

    /**
     * 获取抵销台账编码
     *
     * @param entityId       entityId
     * @param entityDataList entityList
     */
    public static List<String> batchGetNumbers(String entityId, List<DynamicObject> entityDataList) {
        // Empty input returns an empty list without touching the code-rule service.
        if (CollectionUtil.isEmpty(entityDataList)) {
            return Collections.emptyList();
        }
        ICodeRuleService codeRuleService = CodeRuleUtil.getCodeRuleService();
        // 判断编码规则是否可用
        boolean isExist = codeRuleService.isExist(entityId, entityDataList.get(0), null);
        if (isExist) {
            //获取批量编码
            List<String> batchNumberResult = CodeRuleUtil.getCodeRuleService().getNumbers(entityId, entityDataList);
            // Fewer numbers than entities raises a KDBizException instead of returning a partial
            // list; with more numbers, batchSetNumbers uses only as many as there are entities.
            if (batchNumberResult.size() < entityDataList.size()) {
                throw new KDBizException(ResManager.loadKDString("当前编码规则没有足够的编码可以获取，请检查编码规则配置。", "AdjustOperationHelper_4", "fi-bcm-business", new Object[0]));
            }
            return batchNumberResult;
        } else {
            throw new KDBizException(ResManager.loadKDString("当前编码规则不可用，请检查编码规则配置。", "AdjustOperationHelper_5", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 根据提供的参数解析出公共父节点
     *
     * @param _ctx                 上下文
     * @param entrys               参数
     * @param mergeOrgNode         合并节点
     * @return {@link IDNumberTreeNode }
     */
    public static IDNumberTreeNode resolveCommonParentNode(AbstractContext _ctx, List<DynamicObject> entrys, IDNumberTreeNode mergeOrgNode) {

        // Finds the ancestor shared by all entry orgs under mergeOrgNode: each entry's effective
        // node is found, ancestor sets (the node included) are intersected, and
        // InvDynamicStockRatioHelper.findHighLevel picks one node from what remains.
        Set<String> detailOrgSet = new HashSet<>(entrys.size());
        Set<IDNumberTreeNode> temp = new HashSet<>();

        for (DynamicObject entry : entrys) {
            detailOrgSet.add(entry.getString("entity.number"));

            IDNumberTreeNode orgNode = InvestServiceHelper.queryEffectiveOrgNode(_ctx.getModelId(), _ctx.getScenarioId(),
                    _ctx.getFyId(), _ctx.getPeriodId(), mergeOrgNode.getId(), entry.getString("entity.number"));
            // An entry org with no effective node under the merge node stops the whole call with a
            // KDBizException naming both.
            if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并节点%1$s下找不到有效的组织节点%2$s。", "AdjustOperationHelper_6", "fi-bcm-business", new Object[0]), mergeOrgNode.getLongNumber(), entry.getString("entity.number")));
            }

            // The first entry seeds the set with its node and its parents; later entries keep only
            // shared nodes, e.g. paths A/B/C and A/B/D leave {A, B}.
            if (temp.isEmpty()) {
                //用于保存父节点，包括子节点本身
                OrgPathNode.initParentOrgsStatic(orgNode, temp);
            } else {
                temp.retainAll(OrgPathNode.initParentOrgsStatic(orgNode, Sets.newHashSet()));
            }

        }
        IDNumberTreeNode highLevelNode = (IDNumberTreeNode) InvDynamicStockRatioHelper.findHighLevel(new ArrayList<>(temp)).iterator().next();
        //特殊处理，如果是明细分录组织，则调整abstract合并节点为明细组织的父级，保证校验逻辑的正常执行。
        if (detailOrgSet.contains(highLevelNode.getNumber())) {
            highLevelNode = highLevelNode.getParent();
        }
        return highLevelNode;
    }

    /**
     * Returns (true, null) when the check passes or (false, message) naming the orgs, year and
     * period that fail; only quote scenes are checked, any other scene passes.
     */
    public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, IDynamicObjectModel adjust,
                                                             List<IDynamicObjectModel> adjustDataList) {
        long sceneId = adjust.getBaseDataId("scenario");
        long yearId = adjust.getBaseDataId("year");
        long periodId = adjust.getBaseDataId("period");
        if (MergeControlHelper.isQuoteScene(ctx.getModelId(), sceneId)) {
            // For a merge-related process the ledger's entity is the merge node, and that single
            // node must be versioned.
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
                Long mergeId = adjust.getBaseDataId("entity");
                if (!MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId,
                        mergeId)) {
                    return Pair.onePair(Boolean.FALSE, AdjustSceneVersionValidator.packErrorMsg(
                            MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getNumber(),
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            } else {
                // Otherwise the entity of every entry is checked, and all failing org numbers are
                // reported together in one message.
                Set<String> closedVersionedOrgSet = adjustDataList.stream()
                        .map(adjustData -> adjustData.getBaseDataId("entity"))
                        .filter(entityId -> !MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId,
                                periodId, entityId))
                        .map(entityId -> MemberReader.findEntityMemberById(ctx.getModelId(), entityId).getNumber())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(closedVersionedOrgSet)) {
                    return Pair.onePair(Boolean.FALSE, AdjustSceneVersionValidator.packErrorMsg(closedVersionedOrgSet,
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            }
        }
        return Pair.onePair(Boolean.TRUE, null);
    }

    /**
     * Keeps a single side on the node and sets the account number; a zero or null summoney is
     * recomputed from the side that remains.
     */
    public static void resetMoneyNode(long modelId, String accNum, CurrencyMoneyNode moneyNode, BigDecimal credit,
                                      BigDecimal debit, BigDecimal summoney) {
        moneyNode.setAccNum(accNum);
        // A non-zero debit sets debit and clears credit; then a non-zero credit clears debit, so
        // when both are non-zero the credit wins, e.g. debit 0 and credit 50 leaves debit null and
        // credit 50.
        if (AdjustOperationHelper.isZero(debit)) {
            moneyNode.setDebit(null);
        } else {
            // 借贷只存一方
            moneyNode.setDebit(debit);
            moneyNode.setCredit(null);
        }
        if (AdjustOperationHelper.isZero(credit)) {
            moneyNode.setCredit(null);
        } else {
            moneyNode.setDebit(null);
            moneyNode.setCredit(credit);
        }
        // handleSummoney works on the node's values after the side choice above, not on the raw
        // arguments.
        if (AdjustOperationHelper.isZero(summoney)) {
            //金额为0的时候重新计算一次
            moneyNode.setSummoney(AdjustOperationUtils.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
        } else {
            moneyNode.setSummoney(summoney);
        }
    }

    /**
     * Null counts as zero, and compareTo ignores scale, so 0.00 is zero too.
     */
    public static boolean isZero(BigDecimal value) {
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    /**
     * Delegates to AdjustOperationUtils with the same ORM-copy flag.
     */
    public static DynamicObject copyDynamicObject(DynamicObject entry, boolean isOrmCopy) {
        return AdjustOperationUtils.copyDynamicObject(entry, isOrmCopy);
    }

    /**
     * 检查借贷平衡
     *
     * @param model      模型id
     * @param adjustDatas 数据
     * @return boolean
     */
    @Deprecated
    public static boolean checkAdjustDataBalance(long model, String balanceType,
                                                 Table<String, String, List<IAdjustDataModel>> adjustDatas, long cvtbeforecurrency, boolean isMultipleCurrency) {
        // A null table passes the check.
        if (adjustDatas == null) {
            return true;
        }
        // Balance type 2 always passes without any sum being computed.
        if ("2".equals(balanceType)) {
            // 该平衡类型不检查
            return true;
        }
        // 按平衡类型分组
        Map<String, List<IAdjustDataModel>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
        // The check passes only if every group is within the model's configured tolerance.
        return checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
    }

    /**
     * Takes one default-currency row from each table cell; balance type 1 groups by group number
     * (blank numbers share noGroupNum), and any other type groups by entity id (0 shares
     * noOrgNum).
     */
    private static Map<String, List<IAdjustDataModel>> balanceGroupBy(String balanceType,
                                                                      Table<String, String, List<IAdjustDataModel>> adjustDatas) {
        Map<String, List<IAdjustDataModel>> group = new HashMap<>(16);
        //取出默认币种数据，按照组号或组织分组存放
        for (Table.Cell<String, String, List<IAdjustDataModel>> cell : adjustDatas.cellSet()) {
            // Optional.get throws NoSuchElementException if a cell has no default-currency row,
            // and the row found is cast to AdjustDataCheckBM.
            AdjustDataCheckBM defaultDataCheckBM = (AdjustDataCheckBM) cell.getValue().stream().filter(p -> p.isdefaultcurrency()).findFirst().get();
            String key;
            if ("1".equals(balanceType)) {
                key = defaultDataCheckBM.getGroumnum();
                if (StringUtils.isEmpty(key)) {
                    key = "noGroupNum";
                }
            } else {
                if (defaultDataCheckBM.getEntity() == 0) {
                    key = "noOrgNum";
                } else {
                    key = Long.toString(defaultDataCheckBM.getEntity());
                }
            }
            setGroupMap(key, defaultDataCheckBM, group);
        }
        return group;
    }

    /**
     * 将抵销台帐下的相同分组键的分录行进行归类
     *
     * @param groupKey           keyid
     * @param defaultDataCheckBM value
     * @param group              组
     */
    private static void setGroupMap(String groupKey, AdjustDataCheckBM defaultDataCheckBM, Map<String, List<IAdjustDataModel>> group) {

        // The first row for a key creates that key's list.
        group.computeIfAbsent(groupKey, k -> new ArrayList<>(10)).add(defaultDataCheckBM);
    }

    /**
     * 检查所有借贷平衡
     *
     * @param model 模型id
     * @param balanceGroup 平衡组
     * @return boolean
     */
    private static boolean checkAllGroupBalance(long model, Map<String, List<IAdjustDataModel>> balanceGroup, long cvtbeforecurrency, boolean isMultipleCurrency) {

        // Single currency means no multi-currency flag and no pre-conversion currency; only then
        // are the converted debit and credit compared, otherwise the pre-conversion amounts are
        // used.
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0;

        // The tolerance is read once per call and applies to every group.
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
        for (List<IAdjustDataModel> groupRows : balanceGroup.values()) {
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;
            for (IAdjustDataModel iAdjustDataModel : groupRows) {

                // 计算平衡时，排除不参与计算的行
                if (!isCalcCurrentRow(iAdjustDataModel, isMultipleCurrency)) {
                    continue;
                }

                // In multi-currency mode, rows with a non-blank entryrowtype were already skipped
                // by isCalcCurrentRow.
                BigDecimal debit = isSingleCurrency ? iAdjustDataModel.getDebit() : iAdjustDataModel.getCvtbeforedebit();
                BigDecimal credit = isSingleCurrency ? iAdjustDataModel.getCredit() : iAdjustDataModel.getCvtbeforecredit();

                // A row adds its debit if that is non-zero, else its credit, so a row with both
                // sides non-zero counts only the debit.
                if (!isBigDecimalEmpty(debit)) {
                    debitSum = debitSum.add(debit);
                } else if (!isBigDecimalEmpty(credit)) {
                    creditSum = creditSum.add(credit);
                }
            }
            // Example with tolerance 0.01: debits 100.00 against credits 99.995 differ by 0.005
            // and pass, credits 99.98 differ by 0.02 and fail; the first failing group ends the
            // check with false.
            if (debitSum.subtract(creditSum).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否为空或者是0
     *
     * @param credit 金额
     * @return boolean
     */
    public static boolean isBigDecimalEmpty(BigDecimal credit) {
        // Same test as isZero.
        return credit == null || BigDecimal.ZERO.compareTo(credit) == 0 ;
    }

    /**
     * 当前行是否参与平衡计算
     *
     * @param iAdjustDataModel 分录行
     * @param isMultipleCurrency 是否是多币种
     * @return boolean
     */
    public static boolean isCalcCurrentRow(IAdjustDataModel iAdjustDataModel, boolean isMultipleCurrency){
        // With a single currency every row counts; with several currencies, only rows with a blank
        // entryrowtype count.
        return !isMultipleCurrency || kd.bos.dataentity.utils.StringUtils.isBlank(iAdjustDataModel.getEntryrowtype());
    }

    /**
     * 填充抵销分录的多维分析视图组织字段
     *
     * @param modelnum 模型编码
     * @param process  流程类型
     * @param adjustData 数据
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, String process, DynamicObject adjustData) {
        // Decides the merge flag from the process number, then delegates to the DynamicObject
        // overload.
        boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(process);
        fillAdjustDataOfOlapOrg(modelnum, adjustData, isMerge);
    }

    /**
     * 填充抵销分录的多维分析视图组织字段
     *
     * @param modelnum 模型编码
     * @param adjustData 数据
     * @param isMerge 是否合并
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, IDynamicObjectModel adjustData, boolean isMerge) {
        Long entityId = adjustData.getBaseDataId("entity");
        String olapOrg = null;
        // A zero entity id leaves olaporg untouched.
        if (entityId != 0) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelnum, "Entity", entityId);
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelnum, "Entity", adjustData.getBaseDataId("merge"));
            // For merge data, olaporg is the merge node's direct child on the entity's long-number
            // path, as given by getParentDirectChild; otherwise it is the entity's own number.
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber()) : orgNode.getNumber();
            // An empty result keeps the existing olaporg. Only when watch debugging is on, the
            // entity id, both nodes with their scheme number, and the thread trace are logged.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(olapOrg)) {
                //输出关于组织的调试日志
                if (WatchLoggerUtil.isDebug()) {
                    LOG.error("fillAdjustDataOfOlapOrg.entityId : " + entityId);
                    LOG.error("fillAdjustDataOfOlapOrg.entityNode : " + orgNode.getProperty("cslscheme.number") + orgNode.getLongNumber());
                    LOG.error("fillAdjustDataOfOlapOrg.mergeNode : " + mergeNode.getProperty("cslscheme.number") + mergeNode.getLongNumber());
                    LOG.error(ThrowableHelper.getThreadTrace());
                }
            } else {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }

    /**
     * 填充抵销分录的多维分析视图组织字段
     *
     * @param modelnum 模型编码
     * @param adjustData 数据
     * @param isMerge 是否合并
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, DynamicObject adjustData, boolean isMerge) {
        // Same logic as the IDynamicObjectModel overload, with ids read through
        // DynUtils.getBaseId.
        Long entityId = DynUtils.getBaseId(adjustData, "entity");
        String olapOrg = null;
        if (entityId != 0) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelnum, "Entity", entityId);
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelnum, "Entity", DynUtils.getBaseId(adjustData, "merge"));
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber()) : orgNode.getNumber();
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(olapOrg)) {
                //输出关于组织的调试日志
                if (WatchLoggerUtil.isDebug()) {
                    LOG.error("fillAdjustDataOfOlapOrg.entityId : " + entityId);
                    LOG.error("fillAdjustDataOfOlapOrg.entityNode : " + orgNode.getProperty("cslscheme.number") + orgNode.getLongNumber());
                    LOG.error("fillAdjustDataOfOlapOrg.mergeNode : " + mergeNode.getProperty("cslscheme.number") + mergeNode.getLongNumber());
                    LOG.error(ThrowableHelper.getThreadTrace());
                }
            } else {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }

    /**
     * 我方组织=关联主体时，转换为与实体同编码的我方组织成员进行保存
     */
    public static void transformMyCompanyVars(String modelNum, DynamicObject adjustData) {
        // mycompany is read as a raw long id, and a zero id is left alone.
        long mycompany = adjustData.getLong("mycompany");
        if (mycompany != 0L ) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, "bcm_mycompanymembertree", mycompany);
            // Only the RELATE_ENTITY system member is replaced, by the my-company member whose
            // number equals the row's entity number, e.g. entity E01 maps to my-company member
            // E01; a zero entity or an empty number keeps the current value.
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                long entity = adjustData.getLong("entity");
                String number = entity == 0 ? null : MemberReader.findEntityMemberById(modelNum, entity).getNumber();
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(number)) {
                    adjustData.set("mycompany", MemberReader.findMemberByNumber(modelNum, PresetConstant.MYCOMPANY_DIM, number).getId());
                }
            }
        }
    }

    /**
     * 批量保存数据并校验
     *
     * @param _ctx 上下文
     * @param adjustHeads 台账List
     * @param adjustDatas 数据List
     *
     * @return op
     */
    public static OperationResult saveDataWithCheck(AdjustOperationContext _ctx, List<DynamicObject> adjustHeads, Map<Long, List<DynamicObject>> adjustDatas) {
        // The bill count is set from the head count before any check, so even an empty call
        // reports it.
        OperationResult op = new OperationResult();
        op.setBillCount(adjustHeads.size());
        // With no heads, the result holds only the count.
        if (CollectionUtils.isEmpty(adjustHeads)) {
            return op;
        }
        try {
            Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData = Pair.onePair(adjustHeads, adjustDatas);

            // isSysToMDD is a user object that defaults to false; it is passed to the base-info
            // validator, adds the olap-lock and sys-to-MDD validators, and later makes saveData
            // call doSysToMdd.
            boolean isSysToMDD = (Boolean) _ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE);

            AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute = new AdjustValidatorExecute<>(_ctx);
            validatorExecute.setValidateResult(op);
            validatorExecute.addValidator(new AdjustBaseInfoCheckValidator(isSysToMDD));
            validatorExecute.addValidator(new AdjustCheckDataNotNullValidator());
            validatorExecute.addValidator(new AdjustCheckDimMemValidator());
            validatorExecute.addValidator(new AdjustCheckArchiveStatusValidator());
            validatorExecute.addValidator(new AdjustSceneVersionValidator());

            if (isSysToMDD) {
                validatorExecute.addValidator(new AdjustCheckOlapLockValidator().setCheck(true));
                validatorExecute.addValidator(new AdjustCheckDataSysToMDDValidator());
            }
            // The validators receive the same checkData pair, and saveData runs on whatever head
            // list checkData.p1 holds after validation, only if it is not empty.
            validatorExecute.excute(checkData);

            if (!CollectionUtil.isEmpty(checkData.p1)) {
                saveData(_ctx, checkData);
            }
        } catch (Throwable t) {
            // Any throwable, including one from saveData, clears the success id list and stores
            // its text as the message, so callers see the failure in the result rather than as an
            // exception.
            op.getSuccessPkIds().clear();
            op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
        }

        return op;
    }

    /**
     * 保存数据
     *
     * @param _ctx 上下文
     * @param pair param
     */
    private static void saveData(AdjustOperationContext _ctx, Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        // 多币种分录处理
        dealMutiCurrencyEntries(_ctx, pair);
        // 保存台账和分录
        PlatUtil.executeWithTXNew(tx -> {
            // dealMutiCurrencyEntries has already replaced the entry lists in pair.p2 for
            // multi-currency ledgers before this callback runs.
            if (!pair.p1.isEmpty()) {
                // 根据分录信息补充台账的牵连组织信息
                for (DynamicObject head : pair.p1) {
                    // Each head's belonging org list is rebuilt from its own entries, found by
                    // head id, before the heads are written.
                    AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(head,
                            pair.p2.getOrDefault(head.getLong("id"), Collections.emptyList()), true);
                }

                // Heads are written in one batch using the first head's entity type; all entry
                // lists are then merged and written in one batch using the first entry's type.
                BusinessDataWriter.save(pair.p1.get(0).getDataEntityType(), pair.p1.toArray());
                List<DynamicObject> dataList = new ArrayList<>(100);
                pair.p2.forEach((k, v) -> {
                    dataList.addAll(v);
                });
                BusinessDataWriter.save(dataList.get(0).getDataEntityType(), dataList.toArray());
                // 自动生成联动的台账
                List<Long> sourceIds = pair.p1.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype"))).map(
                        e -> e.getLong("id")).collect(Collectors.toList());
                // 已审核的台账
                Set<Long> auditElimIds = pair.p1.stream().filter(e -> RptAdjustStatusEnum.AUDIT.status().equals(e.getString("status")))
                        .map(e -> e.getLong("id")).collect(Collectors.toSet());
                // Ledgers whose linkcreatetype is AUTOCREATEADJUST have their linkage ledgers
                // built inside the same callback.
                if (!sourceIds.isEmpty()) {
                    // 生成联动抵销
                    LinkageMappingService linkageMappingService = new LinkageMappingService(_ctx.getModelId(), _ctx.getFyId(), _ctx.getScenarioId(), _ctx.getPeriodId(),
                            sourceIds, false);
                    LinkageDataCollector linkageDataCollector = linkageMappingService.buildAutoElimLinkage();
                    // 源台账不在集合中时加入其联动台账ID
                    Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
                    sourceId2LinkageIdMap.forEach((sourceId, linkageId) -> {
                        // A new linkage ledger is added for sys-to-MDD only when its source ledger
                        // is not audited, e.g. audited 1 and temp 2 with links 1 to 11 and 2 to 12
                        // give {1, 12}.
                        if (linkageId != 0 && !auditElimIds.contains(sourceId)) {
                            auditElimIds.add(linkageId);
                        }
                    });
                }
                // The push runs only in sys-to-MDD mode and only when there is at least one id.
                if (Boolean.TRUE.equals(_ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE)) && !auditElimIds.isEmpty()) {
                    AdjustCheckServiceHelper.doSysToMdd(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), auditElimIds, true);
                }
            }
        });
    }

    /**
     * 对于需要多币种处理的分录，在此进行处理
     *
     * @param _ctx 上下文
     * @param pair param
     */
    private static void dealMutiCurrencyEntries(AdjustOperationContext _ctx, Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        // Builds the full currency set for multi-currency ledgers: each original entry plus one
        // copy per currency that AdjustConvertUtil returns for the entity and business type, with
        // each copy marked as non-default.
        List<DynamicObject> entries = new ArrayList<>(10);
        for (DynamicObject adjust : pair.p1) {
            if (adjust.getBoolean("multiplecurrency")) {
                IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelId(),
                        DynUtils.getBaseId(adjust, "entity"));
                // Unknown or leaf entities are skipped, and their entry lists in pair.p2 stay as
                // they were.
                if (entity == IDNumberTreeNode.NotFoundTreeNode || entity.isLeaf()) {
                    continue;
                }
                List<DynamicObject> adjustdatas = pair.p2.getOrDefault(adjust.getLong("id"), Collections.emptyList());
                for (DynamicObject dy : adjustdatas) {
                    entries.add(dy);
                    Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(_ctx.getModelId(), entity.getId(),
                            adjust.getString("bussnesstype"));
                    for (Long curId : currencySet) {
                        // Each copy changes only its currency and the default-currency flag from
                        // the original row.
                        DynamicObject otherCurrDy = AdjustOperationHelper.copyDynamicObject(dy, false);
                        otherCurrDy.set("currency", curId);
                        otherCurrDy.set("isdefaultcurrency", 0);
                        entries.add(otherCurrDy);
                    }
                }
            }
        }
        if (!entries.isEmpty()) {
            // 按币种转换金额
            AdjustConvertService adjConvertSer = new AdjustConvertService(_ctx.getModelId(), _ctx.getScenarioId(),
                    _ctx.getFyId(), _ctx.getPeriodId());
            // All gathered rows are converted in one batch, then grouped again by their adjust id.
            adjConvertSer.batchConvert(entries);
            // 按台账分组
            Map<Long, List<DynamicObject>> entriesByAdjust = new HashMap<>(16);
            entries.stream().forEach(e -> entriesByAdjust
                    .computeIfAbsent(DynUtils.getBaseId(e, "adjust"), v -> new ArrayList<>(10)).add(e));
            // 创建差额分录
            AdjustRateDiffCreateService createRateDiffSer = new AdjustRateDiffCreateService(_ctx.getModelId(),
                    _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            // Each ledger's entry list in pair.p2 is overwritten with the rows that
            // createRateDiffSingleElim returns for its converted rows.
            entriesByAdjust.keySet().iterator().forEachRemaining(
                    e -> pair.p2.put(e, createRateDiffSer.createRateDiffSingleElim(entriesByAdjust.get(e), true)));
        }
    }

    /**
     * 获取模型下使用平衡的自定义维度
     *
     * @param modelId 模型id
     * @return list
     */
    public static List<Dimension> getUseBalanceDims(long modelId) {
        // Cached per thread under balanceDims_ plus the model id, so the config flags and the
        // query are read once per model.
        return (List<Dimension>) ThreadCache.get("balanceDims_" + modelId, () -> {
            boolean isCM048 = ConfigServiceHelper.getBoolParam(modelId, "CM048");
            // Dimensions are returned only when CM048 is on and closeAdjustBalanceSet is off;
            // otherwise the list is empty.
            if (!ConfigServiceHelper.getBoolParam(modelId, "closeAdjustBalanceSet") && isCM048) {
                //查询模型下的非系统维度及变动类型维度
                QFilter qf = new QFilter("model", "=", modelId);
                QFilter qFilter = new QFilter("issysdimension", "=", false)
                        .or("number", "=", PresetConstant.CHANGETYPE_DIM);
                qf.and(qFilter);
                // The query selects the model's non-system dimensions plus the change-type
                // dimension.
                return QueryServiceHelper.query("bcm_dimension", "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped",
                        qf.toArray(), null).stream().map(dy -> new Dimension(dy)).collect(Collectors.toList());
            }
            return Collections.emptyList();
        });
    }

    /**
     * 是否借贷方向取反
     * @param modelId modelId
     * @param dimDataMap dimDataMap
     * @return bool
     */
    public static boolean isRedirectNegate(long modelId, Map<String, Long> dimDataMap) {
        // XOR with all bits set flips balanceVal between 0 and -1, so the result is true when an
        // odd number of dimension members have baldirection true, e.g. two such members cancel out
        // and give false.
        int balanceVal = 0;
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (Dimension dim : getUseBalanceDims(modelId)) {
            // dimDataMap is keyed by dimension number; a missing key passes a null id to the
            // member lookup.
            Long baseId = dimDataMap.get(dim.getNumber());
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), baseId);
            // A member that cannot be found returns false at once, even if earlier dimensions had
            // flipped the value.
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                // 成员不存在时不取反
                return false;
            }
            Boolean baldirection = (Boolean) node.getProperty("baldirection");
            if (baldirection != null && baldirection) {
                // 为true的维度节点置反一次
                balanceVal = balanceVal ^ 0xffffffff;
            }
        }
        return balanceVal == -1;
    }
}
