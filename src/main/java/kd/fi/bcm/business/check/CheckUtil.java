/*
 * Static helpers for the intercompany check (reconciliation) flow. Some build entry keys and
 * resolve member ids and currencies from an ICheckContext and query rows. Others query check
 * templates and keep those whose scenario ranges match a scene, whose assignment ranges cover
 * given organizations, or whose effective settings apply to a year and period. unAuditBatch reads
 * the mappings from check entries to adjustments and drops records blocked by non-auto, shared or
 * stage-locked adjustments. It then deletes the remaining auto adjustment groups and resets the
 * record status in one transaction.
 */
package kd.fi.bcm.business.check;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CheckUtil {

    /**
     * Used only by the un-confirm transaction, to log a failure before it is rethrown.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckUtil.class);

    /**
     * 通过分录构建维度关键key
     */
    public static String genElimDimKey(ICheckContext ctx, CheckRecord.Entry entry) {
        // An entry for which isDi() holds is keyed by its own id, so each such entry stays
        // distinct from every other.
        if (entry.isDi()) {
            return entry.getId().toString();
        } else {
            // Otherwise the key joins debit account, credit account, org, company and change type,
            // then one value per preset dim field, each followed by '&'. Entries with equal values
            // share a key. Example: accounts 11 and 22, org 3, company 4 and change type 5 give a
            // key starting "11&22&3&4&5&". Null values print as "null".
            StringBuilder sb = new StringBuilder();
            sb.append(entry.getEntrydebitaccout()).append('&');
            sb.append(entry.getEntrycreditaccout()).append('&');
            sb.append(entry.getEntryorg()).append('&');
            sb.append(entry.getEntrycompany()).append('&');
            sb.append(entry.getEntrychangetype()).append('&');
            List<CheckTmpl.EntryDetailWithSign> elims = entry.getTmplEntry().getElimDims();
            // index is the position in PRESET_DIMFIELDS and picks getEntrydim1 to getEntrydim5 for
            // positions 0 to 4. Every later position reads getEntrydim6.
            int index = 0;

            for (String dim : CheckConstant.PRESET_DIMFIELDS) {
                Long dimid;
                Long singleMemberId = null;
                if (elims != null) {
                    Optional<CheckTmpl.EntryDetailWithSign> opt = elims.stream().filter(e -> dim.equals(e.getSign())).findFirst();
                    if (opt.isPresent()) {
                        CheckTmpl.EntryDetailWithSign sign = opt.get();
                        List<CheckTmplEntryDetail> details = sign.getDetails();
                        // A template elim dim whose sign matches this field and that has exactly
                        // one detail with scope RangeEnum.VALUE_10 replaces the entry's own dim
                        // value with that detail's member tree id. Entries that differ only in
                        // that dim then produce the same key.
                        if (details != null && details.size() == 1 && RangeEnum.VALUE_10.getValue() == details.get(0).getScope()) {
                            singleMemberId = details.get(0).getMemberTreeId();
                        }
                    }
                }
                if (singleMemberId == null) {
                    if (index == 0) {
                        dimid = entry.getEntrydim1();
                    } else if (index == 1) {
                        dimid = entry.getEntrydim2();
                    } else if (index == 2) {
                        dimid = entry.getEntrydim3();
                    } else if (index == 3) {
                        dimid = entry.getEntrydim4();
                    } else if (index == 4) {
                        dimid = entry.getEntrydim5();
                    } else {
                        dimid = entry.getEntrydim6();
                    }
                } else {
                    dimid = singleMemberId;
                }
                sb.append(dimid).append('&');
                index++;
            }

            return sb.toString();
        }
    }

    public static Long getMembIdFromCache(ICheckContext ctx, String dimNumber, String membNumber) {
        // A null or empty number, or the number of the not-found node, yields null instead of a
        // lookup.
        if (membNumber == null || membNumber.length() == 0 || membNumber.equals(IDNumberTreeNode.NotFoundTreeNode.getNumber())) {
            return null;
        }
        String num = membNumber;
        // For the entity dim, a number containing an underscore keeps only the second part of the
        // split, so "A_B" becomes "B". The untouched number stays in num for the error text.
        if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
            if (membNumber.contains("_")) {
                String[] split = membNumber.split("_");
                membNumber = split[1];
            }
            // mergeLongNum only feeds the error message. For company contexts the second-level
            // long number is shown instead of the entity's own.
            String mergeLongNum = ctx.getEntity().p3;
            if (ctx.isCompany()) {
                mergeLongNum = EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
            }
            // Entity ids come from the context's org map keyed by number, not from the member
            // cache. A number that is absent from that map throws a KDBizException naming both the
            // parent and the child organization.
            Pair<Long, String> orgPair = ctx.getSortedOrgByChangeType().get(membNumber);
            if (orgPair != null) {
                return orgPair.p1;
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "操作失败：组织“%1$s”下未找到参与对账的下级组织“%2$s”。", "CheckUtil_1", "fi-bcm-business", new Object[0]), mergeLongNum,
                        num));
            }
        }
        // Other dims resolve through MemberReader using the model number held in
        // ctx.getModel().p2.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getModel().p2, dimNumber, membNumber);
        return node.getId();
    }

    /**
     * Maps a template detail sign to its member tree entity. Company and audit trail signs match
     * exactly, with or without the elim prefix. Signs starting with "dim" or "elimdim" match by
     * prefix, and "accounttree" ignores case. Any other sign throws, and a null sign fails at
     * startsWith.
     */
    public static String getEntityBySign(String sign) {
        String entity;
        if ("company".equals(sign) || "elimcompany".equals(sign)) {
            entity = "bcm_icmembertree";
        } else if (sign.startsWith("dim") || sign.startsWith("elimdim")) {
            entity = "bcm_userdefinedmembertree";
        } else if ("audittrail".equals(sign) || "elimaudittrail".equals(sign)) {
            entity = "bcm_audittrialmembertree";
        } else if ("accounttree".equalsIgnoreCase(sign)) {
            entity = "bcm_accountmembertree";
        } else {
            throw new KDBizException("unsupported detail sign!");
        }

        return entity;
    }

    public static String convertToRealEntity(String entity) {
        // Same underscore rule as entity numbers in getMembIdFromCache: "X_Y" returns "Y". A null
        // value or one without an underscore is returned unchanged.
        if (entity != null && entity.contains("_")) {
            entity = entity.split("_")[1];
        }
        return entity;
    }

    public static String getEc(ICheckContext ctx, Row row) {
        // The entity currency reads the my-company column when the context supports it, else the
        // entity column, strips any prefix, then maps the number to a currency. The result is null
        // when no currency is mapped.
        String mc = convertToRealEntity(row.getString(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM));
        return ctx.getEntCurrencyMapped().get(mc);
    }

    public static String getTc(ICheckContext ctx, Row row) {
        // The transaction currency first finds the parent of the (entity, internal company) pair
        // through EntityKey. With no parent the result is null.
        String ic = row.getString(PresetConstant.INTERNALCOMPANY_DIM);
        String mc = convertToRealEntity(ctx.isSpptMyCompany() ? row.getString(PresetConstant.MYCOMPANY_DIM) : row.getString(PresetConstant.ENTITY_DIM));
        Pair<Long, String> parent = ctx.getParentMap().get(EntityKey.genKey(mc, ic));
        if (parent == null) {
            return null;
        }
        // Company contexts prefer an explicit check-param currency over the parent's mapped
        // currency. Other contexts always use the context's currency number.
        return ctx.isCompany() ? (ctx.getCheckParam().getCurrency() != null ? ctx.getCheckParam().getCurrency().p2 : ctx.getEntCurrencyMapped().get(parent.p2)) :
                ctx.getCurrencyNumber();
    }

    /**
     * Keeps enabled templates of the model that meet three tests: they apply to the scene, they
     * pass the elim type catalog filter, and they are assigned to an entity range covering at
     * least one number in orgNums. A null or empty checkTmplIds means every enabled template of
     * the model.
     */
    public static Set<Long> queryDispensedTmpls(Long modelId, Long sceneId, Set<Long> checkTmplIds, String elimType, Set<String> orgNums) {
        Set<Long> checkTmpls = new HashSet<>(16);
        QFBuilder qb = new QFBuilder("model.id", "=", modelId);
        qb.add("isenable", "=", "1");
        if (checkTmplIds != null && checkTmplIds.size() > 0) {
            qb.add("id", "in", checkTmplIds);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id,scenarios.isexcept,scenarios.scenariomeb.id,scenarios" +
                ".scenariomeb.number,scenarios.scenarioscope", qb.toArray());
        //过滤掉没有适用业务的情景对账模板
        dynamicObjects.removeIf(d -> d.getString("scenarios.scenarioscope") == null);
        // A fresh range cache is used per call, so scene ranges are expanded once for this query
        // only.
        Set<Long> filterScenarioTmplsIds = filterByScene(modelId, sceneId, dynamicObjects, new HashMap<>(16));

        // With no template matching the scene, the assignment query is skipped.
        if (filterScenarioTmplsIds.isEmpty()) {
            return checkTmpls;
        }

        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("template.model.id", "=", modelId);
        qf.add("template.id", "in", filterScenarioTmplsIds);
        // elimType is a comma-separated list of catalog numbers, and empty tokens are skipped.
        // Example: "A,,B" filters on catalogs A and B, while "A,all" applies no catalog filter at
        // all.
        if (elimType != null) {
            String[] split = elimType.split(",");
            boolean ignoreCheckTmpl = false;
            List<String> checkTypes = new ArrayList<>(10);
            for (String s : split) {
                if ("all".equals(s)) {
                    ignoreCheckTmpl = true;
                    break;
                }
                if (!"".equals(s)) {
                    checkTypes.add(s);
                }
            }
            if (!ignoreCheckTmpl) {
                qf.add("template.templatecatalog.number", "in", checkTypes);
            }
        }

        String selectFields = "entity.id, entity.number, template.id, template.number, " +
                "property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());
        for (DynamicObject d : doc) {
            long mId;
            String mnumber;
            boolean isCustom;
            // An assignment with a property value uses that value as the range root and marks it
            // custom. Otherwise the assigned entity itself is the root.
            if (d.getLong("propertyvalue.id") != 0) {
                isCustom = true;
                mId = d.getLong("propertyvalue.id");
                mnumber = d.getString("propertyvalue.number");
            } else {
                isCustom = false;
                mId = d.getLong("entity.id");
                mnumber = d.getString("entity.number");
            }
            // matchItems expands the range using the scope from the row's range value. The
            // template is kept once any expanded member number is in orgNums, and the set absorbs
            // repeated hits.
            new MembRangeItem("bcm_entitymembertree", mId,
                    mnumber,
                    RangeEnum.getRangeByVal(d.getInt("range")), isCustom, modelId).matchItems(e -> {
                if (orgNums.contains(e.number)) {
                    checkTmpls.add(d.getLong("template.id"));
                } // 对账规则实体没有覆盖到的组织,不作对账
            });
        }
        return checkTmpls;
    }

    /**
     * 获取适用业务场景的情景对账模板Id集合
     *
     * @param modelId 模型id
     * @param sceneId 业务场景id
     * @return 适用业务场景的情景对账模板Id集合
     */
    public static Set<Long> getApplySceneTmpls(Long modelId, Long sceneId) {
        // Delegates using the check template entity.
        return getApplySceneTmpls(modelId, sceneId, "bcm_checktmpl");
    }

    /**
     * 获取适用业务场景的情景对账实体表的对应的id集合
     *
     * @param modelId    模型id
     * @param sceneId    业务场景id
     * @param entityName 对账实体
     * @return 适用业务场景的情景对账实体id集合
     */
    public static Set<Long> getApplySceneTmpls(Long modelId, Long sceneId, String entityName) {
        // Unlike queryDispensedTmpls, this query has no isenable filter. Rows without a scenario
        // scope are dropped before filtering, and an empty result gives a new empty set.
        QFBuilder qb = new QFBuilder("model.id", "=", modelId);
        DynamicObjectCollection dyns = QueryServiceHelper.query(entityName, "id,scenarios.isexcept,scenarios.scenariomeb.id,scenarios" +
                ".scenariomeb.number,scenarios.scenarioscope", qb.toArray());
        dyns.removeIf(d -> d.getString("scenarios.scenarioscope") == null);
        if (dyns == null || dyns.isEmpty()) {
            return new HashSet<>(16);
        }
        return filterByScene(modelId, sceneId, dyns, new HashMap<>(16));
    }

    /**
     * 过滤出适用业务场景的情景对账Id集合
     *
     * @param modelId            模型id
     * @param sceneId            业务场景id
     * @param col                需要过滤的模板集合
     * @param membRangeItemCache 成员范围解析结果缓存
     * @return 符合条件的情景对账Id集合
     */
    public static Set<Long> filterByScene(Long modelId, Long sceneId, Collection<DynamicObject> col, Map<String,Set<Pair<Long,String>>> membRangeItemCache) {
        // The query returns one row per scenario entry, so rows are grouped by template id before
        // each template's scene set is built.
        Map<Long, List<DynamicObject>> tmplMap = col.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        Set<Long> result = new HashSet<>(16);
        // A null, -1 or 0 scene means no scene was given. If the current user has no unpermitted
        // scene, every template passes. Otherwise a template passes only if at least one of its
        // applicable scenes is permitted. A template with an empty applicable set is dropped,
        // because containsAll of an empty set is true.
        if (Objects.isNull(sceneId) || sceneId == -1 || sceneId == 0) {
            PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
            Set<Long> allSceneIds = MemberReader.getAllNodeFromCache("bcm_scenemembertree", modelId).keySet();
            Set<Long> noPermSceneIds = permissionService.matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Scenario"), "bcm_scenemembertree", allSceneIds);
            if (noPermSceneIds.isEmpty()) {
                result.addAll(tmplMap.keySet());
            } else {
                tmplMap.forEach((id, list) -> {
                    Set<Pair<Long, String>> scenariosPairs = analyzingScenariosPair(modelId, list, membRangeItemCache, "scenarios.");
                    if (!noPermSceneIds.containsAll(scenariosPairs.stream().map(p -> p.p1).collect(Collectors.toSet()))) {
                        result.add(id);
                    }
                });
            }
        } else {
            // For a given scene, templates pass when their applicable scene numbers contain that
            // scene's number. An unknown scene id leaves the result empty.
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
            if (sceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                tmplMap.forEach((id, list) -> {
                    Set<String> scenarioSet = analyzingScenariosPair(modelId, list, membRangeItemCache, "scenarios.").stream()
                                                                    .map(p -> p.p2).collect(Collectors.toSet());
                    if (scenarioSet.contains(sceneNode.getNumber())) {
                        result.add(id);
                    }
                });
            }
        }
        return result;
    }

    /**
     * 将业务场景分录数据解析成pair
     */
    public static Set<Pair<Long, String>> analyzingScenariosPair(long modelId, Collection<DynamicObject> dyns, Map<String, Set<Pair<Long, String>>>  membRangeItemCache, String prefix) {
        // Each row is a scene range with an isexcept flag. APPLICABLE ranges add their members to
        // the applicable set and the others to the excluded set, and exclusions win whatever the
        // row order. Example: an applicable {S1,S2,S3} with an excluded {S2} returns {S1,S3}.
        Set<Pair<Long, String>> applyScenarios = new HashSet<>(16);
        Set<Pair<Long, String>> noScenarios = new HashSet<>(16);
        dyns.forEach(d -> {
            // Integer.parseInt fails on a null scope, which is why both callers remove rows
            // without a scope first.
            MembRangeItem item = new MembRangeItem("bcm_scenemembertree", d.getLong(prefix + "scenariomeb.id"), d.getString(prefix + "scenariomeb.number"),
                    Integer.parseInt(d.getString(prefix + "scenarioscope")), false, modelId);
            // The cache is keyed by the range item's key, so an identical range appearing in many
            // templates is expanded only once per shared map.
            String key = item.genKey("");
            Set<Pair<Long, String>> nums = membRangeItemCache.computeIfAbsent(key, v -> {
                Set<Pair<Long, String>> numberSet = new HashSet<>(16);
                item.matchItems(c -> numberSet.add(Pair.onePair(c.getId(), c.getNumber())));
                return numberSet;
            });
            if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(d.getString(prefix + "isexcept"))) {
                applyScenarios.addAll(nums);
            } else {
                noScenarios.addAll(nums);
            }
        });
        applyScenarios.removeAll(noScenarios);
        return applyScenarios;
    }

    public static Set<Long> queryEffectiveTmpls(Long modelId, Long yearId, Long periodId, Set<Long> checkTmplIds) {
        Set<Long> result = new HashSet<>(16);
        // A null or empty id set returns an empty result without any query. Otherwise each
        // template's effective entries are tested against the year and period by
        // ConvertDifferenceHandle.isApply, using the model's year ids.
        if (!CollectionUtils.isEmpty(checkTmplIds)) {
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_checktmpl",
                    "id,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope",
                    new QFilter[]{new QFilter("id", "in", checkTmplIds)});
            for (DynamicObject tmpl : doc) {
                if (ConvertDifferenceHandle.isApply(yearId, periodId, tmpl.getDynamicObjectCollection("effective"), yearIdsList)) {
                    result.add(tmpl.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * 批量反确认校验
     *
     * @return 被卡控的对账单：键为卡控类型（adjustunautolock、adjustsharelock、adjuststagelock），值为对账单Id集合与卡控的调整信息
     */
    public static Map<String, Pair<Set<Long>, String>> unAuditBatch(List<Long> checkRecordIds, String entityNumber, CheckParam param) {
        // The localized operation label is passed to both the lock check and the group deletion.
        String opName = ResManager.loadKDString("反确认", "CheckService_12", "fi-bcm-business", new Object[0]);
        Map<String, Pair<Set<Long>, String>> result = new HashMap<>();
        // One row per check record entry. This collection maps entries back to their records in
        // every later step.
        DynamicObjectCollection checkIdMappings = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id",
                new QFilter[]{new QFilter("id", "in", checkRecordIds)});
        Set<Long> checkEntryIds = checkIdMappings.stream().map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());

        //获取要删除的分录关联的抵消组
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id,elim.number,elimentry.id,elimentry.groupnum," +
                "linkid", new QFilter[]{new QFilter("model", "=", param.getModel().p1), new QFilter("biztype", "=",
                LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), new QFilter("linkid", "in", checkEntryIds)});

        // With no linked adjustments, all records are reset at once, with no lock checks and no
        // explicit transaction here.
        if (mappings.isEmpty()) {
            updateCheckRecordStatus(checkRecordIds);
            return result;
        }
        // idGroupMap maps an adjustment id to the group numbers of its linked elim entries. Later
        // steps remove locked pairs, so whatever remains is what gets deleted.
        HashMultimap<Long, String> idGroupMap = HashMultimap.create();
        Map<Long, Long> linkToSourceAdjustMap = new HashMap<>(16);
        mappings.forEach(d -> idGroupMap.put(d.getLong("elim.id"), d.getString("elimentry" +
                ".groupnum")));

        /*可能存在穿透调整（来源调整->联动调整->联动调整），根据调整获取分录关联的对账单*/
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,linkagelinksource",
                new QFBuilder("linkagelinksource", "in", idGroupMap.keySet()).toArray(), null)) {
            // Adjustments whose linkage source is one of the directly mapped adjustments inherit
            // that source's group numbers. linkToSourceAdjustMap records child to source, so locks
            // can be traced back. This single query reads one level of children only.
            ds.forEachRemaining(row -> {
                idGroupMap.putAll(row.getLong("id"), idGroupMap.get(row.getLong("linkagelinksource")));
                linkToSourceAdjustMap.put(row.getLong("id"), row.getLong("linkagelinksource"));
            });
        }
        //1.调整类校验
        Set<Long> unAutoStatusLockAdjustIds = new HashSet<>(16);
        Set<String> unAutoStatusLockAdjustNums = new HashSet<>(16);
        Set<Long> shareLockAdjustIds = new HashSet<>(16);
        Set<String> shareLockAdjustNums = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,number,sourcetype,shareentry.shareadjust",
                new QFilter[]{new QFilter("id", "in", idGroupMap.keySet())}, null)) {
            ds.forEachRemaining(row -> {
                // An adjustment whose source type is neither AUTO nor LINK blocks its records. Its
                // source id, and every child/source pair touching this id, lose all their groups
                // in idGroupMap, so nothing in that chain is deleted.
                if (!((ElimRptAdjSourceTypeEnum.AUTO.getValue() + "").equals(row.getString("sourcetype")) || (ElimRptAdjSourceTypeEnum.LINK.getValue() +
                        "").equals(row.getString("sourcetype")))) {//状态校验
                    Long srcId = linkToSourceAdjustMap.getOrDefault(row.getLong("id"), row.getLong("id"));//获取关联来源调整Id
                    unAutoStatusLockAdjustIds.add(srcId);
                    unAutoStatusLockAdjustNums.add(row.getString("number"));
                    idGroupMap.removeAll(srcId);
                    linkToSourceAdjustMap.entrySet().stream().filter(e -> e.getKey().equals(row.getLong("id")) || e.getValue().equals(row.getLong("id")))
                            .forEach(e -> {
                                idGroupMap.removeAll(e.getKey());
                                idGroupMap.removeAll(e.getValue());
                            });
                }
                // A non-zero share adjustment reference blocks the same way, and its source is
                // recorded as share-locked.
                if (LongUtil.toLong(row.getLong("shareentry.shareadjust")) != 0) {//共享调整校验
                    Long srcId = linkToSourceAdjustMap.getOrDefault(row.getLong("id"), row.getLong("id"));//获取关联来源调整Id
                    shareLockAdjustIds.add(srcId);
                    shareLockAdjustNums.add(row.getString("number"));
                    idGroupMap.removeAll(srcId);
                    linkToSourceAdjustMap.entrySet().stream().filter(e -> e.getKey().equals(row.getLong("id")) || e.getValue().equals(row.getLong("id")))
                            .forEach(e -> {
                                idGroupMap.removeAll(e.getKey());
                                idGroupMap.removeAll(e.getValue());
                            });
                }
            });
        }
        // Locked adjustment ids lead to the link ids of mappings with a matching elim id, and
        // those lead to the owning check record ids.
        Set<Long> unAutoStatusLockCheckRecordIds = getCheckRecordIdByLockAdjustIds(unAutoStatusLockAdjustIds, mappings, checkIdMappings);
        //移除被卡控的分录
        if (checkRecordIds.removeAll(unAutoStatusLockCheckRecordIds)) {
            // At most 10 adjustment numbers are listed, followed by "......". With 12 numbers, the
            // first 10 in set iteration order are shown.
            String numStr = unAutoStatusLockAdjustNums.size() <= 10 ? Joiner.on(",").join(unAutoStatusLockAdjustNums) :
                    (Joiner.on(",").join(new ArrayList(unAutoStatusLockAdjustNums).subList(0, 10)) + "......");
            result.put("adjustunautolock", Pair.onePair(unAutoStatusLockCheckRecordIds, numStr));
        }
        Set<Long> shareLockCheckRecordIds = getCheckRecordIdByLockAdjustIds(shareLockAdjustIds, mappings, checkIdMappings);
        if (checkRecordIds.removeAll(shareLockCheckRecordIds)) {
            String numStr = shareLockAdjustNums.size() <= 10 ? Joiner.on(",").join(shareLockAdjustNums) :
                    (Joiner.on(",").join(new ArrayList(shareLockAdjustNums).subList(0, 10)) + "......");
            result.put("adjustsharelock", Pair.onePair(shareLockCheckRecordIds, numStr));
        }
        // Stage locks and deletion run only while both records and adjustment groups remain. When
        // either is empty, the method returns without resetting any remaining record's status.
        if (!checkRecordIds.isEmpty() && !idGroupMap.isEmpty()) {
            //2.卡控项校验
            HashMultimap<Long, String> stageLockGroupMap = HashMultimap.create();
            Set<Pair<String, String>> pairLockList = new HashSet<>(16);
            // Loads the data rows of all remaining adjustments. Only rows whose (adjust id,
            // groupnum) pair is still in idGroupMap are passed to the OLAP lock check.
            DynamicObjectCollection adjustDatas = QueryServiceHelper.query("bcm_rptadjustdata", getAdjustEntryField(),
                    new QFilter[]{new QFilter("adjust.id", "in", idGroupMap.keySet())});
            AdjustOperationHelper.batchCheckOlapDataLock(opName, new AdjustOperationContext(param.getModel().p1, param.getScene().p1, param.getYear().p1,
                    param.getPeriod().p1), //更新卡控信息到分录对应的来源调整上
                    adjustDatas.stream().filter(d -> idGroupMap.containsEntry(d.getLong("adjust.id"), d.getString("groupnum"))).collect
                            (Collectors.toSet()), pair -> {
                        // The callback gathers lock descriptions and the locked (adjust id, group)
                        // pairs. Its empty return string is ignored here.
                        pairLockList.addAll(pair.p2);
                        DynamicObject entry = pair.p1;
                        stageLockGroupMap.put(entry.getLong("adjust.id"), entry.getString("groupnum"));
                        return "";
                    });

            if (!stageLockGroupMap.isEmpty()) {//反确认受阶段卡控影响,不影响的继续下面操作
                HashMultimap<Long, String> stageLockSrcMap = HashMultimap.create();
                // Each locked group is attributed to its source adjustment. The group number is
                // then removed from the adjustment and from every linked source or child, so that
                // group survives everywhere in the chain.
                stageLockGroupMap.forEach((adjustId, groupNum) -> {
                    stageLockSrcMap.put(linkToSourceAdjustMap.getOrDefault(adjustId, adjustId), groupNum);
                    idGroupMap.remove(adjustId, groupNum);
                    linkToSourceAdjustMap.entrySet().stream().filter(e -> e.getKey().equals(adjustId) || e.getValue().equals(adjustId))
                            .forEach(e -> {
                                idGroupMap.remove(e.getKey(), groupNum);
                                idGroupMap.remove(e.getValue(), groupNum);
                            });
                });
                // Records blocked by stage locks are found as in getCheckRecordIdByLockAdjustIds,
                // but a mapping must match both the source id and the group number.
                Set<Long> stageLockCheckEntryIds = mappings.stream().filter(m -> stageLockSrcMap.containsEntry(m.getLong("elim.id"),
                        m.getString("elimentry.groupnum"))).map(e -> e.getLong("linkid")).collect(Collectors.toSet());
                Set<Long> stageLockCheckRecordId = checkIdMappings.stream().filter(e -> stageLockCheckEntryIds.contains(e.getLong("entryentity.id")))
                        .map(e -> e.getLong("id")).collect(Collectors.toSet());
                if (checkRecordIds.removeAll(stageLockCheckRecordId)) {
                    // Stage lock details are formatted as "p1(p2)" and joined by commas, without
                    // the 10-item cap used above.
                    String numStr = String.join(",", pairLockList.stream().map(p -> String.format("%s(%s)", p.p1, p.p2)).collect(Collectors.toSet()));
                    result.put("adjuststagelock", Pair.onePair(stageLockCheckRecordId, numStr));
                }
                // If every requested record is blocked, the method returns before opening a
                // transaction.
                if (checkRecordIds.isEmpty()) {
                    return result;
                }
            }
            // Deleting the remaining auto groups and resetting status share one transaction. Any
            // failure marks it for rollback, logs it and rethrows it as a KDBizException, so
            // neither change takes effect.
            try (TXHandle tx = TX.required("actionUnAudit")) {
                try {
                    //删除自动抵消
                    if (!idGroupMap.isEmpty()) {
                        AdjustClearServiceHelper.batchDeleteAutoAdjustGroup(opName, param.getModel().p1, param.getScene().p1, param.getYear().p1, param.getPeriod().p1, idGroupMap);
                    }
                    updateCheckRecordStatus(checkRecordIds);
                } catch (Throwable t) {
                    tx.markRollback();
                    logger.error("--actionUnAudit--:\n" + ThrowableHelper.toString(t));
                    throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
                }
            }
        }
        return result;
    }

    private static Set<Long> getCheckRecordIdByLockAdjustIds(Set<Long> lockAdjustIds, DynamicObjectCollection linkMappings, DynamicObjectCollection checkIdMappings) {
        // Keeps mappings whose elim id is a locked adjustment, then returns the ids of records
        // owning those linked entries.
        Set<Long> lockCheckEntryIds = linkMappings.stream().filter(m -> lockAdjustIds.contains(m.getLong("elim.id"))).map(e ->
                e.getLong("linkid")).collect(Collectors.toSet());
        return checkIdMappings.stream().filter(e -> lockCheckEntryIds.contains(e.getLong("entryentity.id")))
                .map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    private static void updateCheckRecordStatus(List<Long> checkRecordIds) {
        // An empty list does nothing. Otherwise the update goes straight to the table, setting
        // status unconfirmed, the auto-elim flag to '1', a blank adjust number, diff mode 3, the
        // empty diff method, the current user as modifier and the current time.
        if (!checkRecordIds.isEmpty()) {
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
            df.applyPattern("yyyy-MM-dd HH:mm:ss");
            List<String> updateParams = new ArrayList<>(5);
            updateParams.add("fstatus = " + CheckStatusEnum.UNCONFIRM.value);
            updateParams.add("fisautoelim = '1' ");
            updateParams.add("fadjustnumber = ' '");
            updateParams.add("fdiffmode = 3");
            updateParams.add("fdiffmethod = " + DiffMethodEnum.EMPTY.getValue());
            updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
            updateParams.add(String.format("fmodifytime = {ts'%s'}", df.format(TimeServiceHelper.now())));
            // Ids are de-duplicated through a set before being joined into the in-list.
            String[] succids = checkRecordIds.stream().map(p -> p.toString()).collect(Collectors.toSet()).toArray(new String[0]);
            String sql = "update t_bcm_checkrecord set " + String.join(",", updateParams) + " where fid in (%s)";
            DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
            // The update bypasses the ORM, so the cached bcm_checkrecord entities are cleared
            // afterwards.
            SaveServiceHelper.clearDataEntityCache("bcm_checkrecord");
        }
    }

    public static void requestContextWrapper(RequestContext requestContext, Map<String, Object> params) {
        // Without a "requestContext" entry nothing changes, and the current context is not set.
        // Otherwise client, org id and login IP are copied from the deserialized context only when
        // non-empty or non-zero, and the given context becomes current.
        if (params.get("requestContext") != null) {
            RequestContext originalRequestContext = (RequestContext) ObjectSerialUtil.deSerializedBytes((String) params.get("requestContext"));
            if (!StringUtils.isEmpty(originalRequestContext.getClient())) {
                requestContext.setClient(originalRequestContext.getClient());
            }
            if (originalRequestContext.getOrgId() != 0L) {
                requestContext.setOrgId(originalRequestContext.getOrgId());
            }
            if (!StringUtils.isEmpty(originalRequestContext.getLoginIP())) {
                requestContext.setLoginIP(originalRequestContext.getLoginIP());
            }
            RequestContext.set(requestContext);
        }
    }

    /**
     * 保存一键生成提交情况
     */
    public static void saveLockInfo(ICheckContext ctx, String orgNum, Long type, String info) {
        // Uses the context property "AllInOneSubmitted", which maps an org number to its set of
        // types and also holds a "lockAdjustInfo" key. The map is created on first use and written
        // back on every call.
        Map<String, Set<Object>> subMap = (Map<String, Set<Object>>) ctx.getProperty("AllInOneSubmitted");
        if (subMap == null) {
            subMap = new HashMap<>();
        }
        // For type -5, the info text goes into "lockAdjustInfo", which stops growing at 10 entries
        // and ignores further info. Any other type is added to orgNum's set.
        if (type == -5L) {
            if (subMap.get("lockAdjustInfo") != null && subMap.get("lockAdjustInfo").size() < 10) {
                subMap.get("lockAdjustInfo").add(info);
            } else if (subMap.get("lockAdjustInfo") == null) {
                subMap.put("lockAdjustInfo", Sets.newHashSet(info));
            }
        } else if (subMap.get(orgNum) != null) {
            subMap.get(orgNum).add(type);
        } else {
            subMap.put(orgNum, Sets.newHashSet(type));
        }
        ctx.putProperty("AllInOneSubmitted", subMap);
    }

    /**
     * 传入的集合中，移除不在内部公司（ICEntity）成员范围内的叶子组织
     */
    public static void filterInnerInternalCompany(Long modelId, Long sceneId, Long yearId, Long periodId,
                                                  DynamicObjectCollection doc) {
        // Only leaf rows are candidates for removal, and non-leaf rows always stay.
        Set<String> orgNums = doc.stream().filter(e -> e.getBoolean("isleaf"))
                                 .map(e -> e.getString("number")).collect(Collectors.toSet());
        // The cache key combines model, scene, year and period, so the IC range is expanded once
        // per thread for each combination.
        Set<String> allICNums = ThreadCache.get((String.join("-", "CheckUtil.filterInnerInternalCompany", modelId.toString(),
                sceneId.toString(), yearId.toString(), periodId.toString())), () -> {
            Set<String> icNums = new HashSet<>(16);
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode icEntityNode = MemberReader.findMemberByNumber(modelNum, "InternalCompany",
                    "ICEntity");
            // Without an ICEntity member the IC set is empty, and every leaf row is then removed
            // from doc.
            if (icEntityNode == IDNumberTreeNode.NotFoundTreeNode) {
                return icNums;
            }
            // Expands the ICEntity range with RangeEnum.VALUE_90 for the given version, collecting
            // member numbers.
            MembBaseItem membBaseItem = new MembBaseItem("bcm_icmembertree",
                    icEntityNode.getId(), icEntityNode.getLongNumber(),
                    icEntityNode.getNumber(), RangeEnum.VALUE_90, false, modelId);
            membBaseItem.matchItem4Ic(new VersionParam(modelId, sceneId, yearId, periodId), item -> icNums.add(item.getNumber()));
            return icNums;
        });
        // orgNums is left holding the leaf numbers outside the IC range, and those rows are
        // removed from doc in place.
        orgNums.removeAll(allICNums);
        doc.removeIf(e -> e.getBoolean("isleaf") && orgNums.contains(e.getString("number")));
    }

    /**
     * 获取请用的分级对账规则
     */
    public static Map<String, String> getDiffItems(Long modelId) {
        // Cached per thread by model. A copy is returned so callers can change it without touching
        // the cache. Visible modes other than CUSTOM and MANUAL appear in enum order.
        Map<String, String> diffItems = ThreadCache.get(modelId.toString() + "getDiffItems", () -> {
            boolean maxMappingParam = ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace");
            Map<String, String> result = new LinkedHashMap<>(16);
            Arrays.stream(DiffModeEnum.values())
                    .filter(e -> (e != DiffModeEnum.CUSTOM && e != DiffModeEnum.MANUAL && e.isVisible()))
                    .forEach(e -> {
                        // ZERO and DIRECT are keyed by the mode value alone. Every other mode gets
                        // a key "mode.method" for each method except EMPTY, with the name
                        // "modeName.methodName". MAXMAPPING is included only when
                        // isCheckMaxLineReplace is on.
                        if (e == DiffModeEnum.ZERO || e == DiffModeEnum.DIRECT) {
                            result.put(e.getValue() + "", e.getName());
                        } else {
                            Arrays.stream(DiffMethodEnum.values()).filter(f -> (f != DiffMethodEnum.EMPTY && (maxMappingParam || (f != DiffMethodEnum.MAXMAPPING)))).forEach(f -> {
                                result.put(String.format("%1$s.%2$s", e.getValue(), f.getValue()),
                                        String.format("%1$s.%2$s", e.getName(), f.getName()));
                            });
                        }
                    });
            return result;
        });
        return new LinkedHashMap<>(diffItems);
    }

    /**
     * 默认分级组合
     */
    public final static String DEFEULTDIFFSETTING = String.join("#", "1.1", "1.1", "2.1", "2.2", "9.2",
            "10.2", "1.4", "8", "5");


    /**
     * diffSettingOrderList  分级对账规则匹配顺序
     */
    public static List<String> diffSettingOrderList = Arrays.asList("1.1", "2.1", "9.1", "10.1",
            "1.2", "2.2", "9.2", "10.2",
            "1.3", "2.3", "9.3", "10.3",
            "1.4", "2.4", "9.4", "10.4",
            "8", "5"
    );

    /**
     * 获取名称规则
     *
     * @param diffPair 差异方式方式对
     */
    public static String getDiffPairName(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        // An EMPTY method yields only the mode name, matching single-part keys. Other pairs join
        // mode and method names with a dot, as getDiffItems does.
        if (diffPair.p2 == DiffMethodEnum.EMPTY) {
            return diffPair.p1.getName();
        }

        return String.format("%1$s.%2$s", diffPair.p1.getName(),
                diffPair.p2.getName());
    }

    /**
     * 获取调整分录数据字段值
     */
    public static String getAdjustEntryField() {
        // Selects every property of bcm_rptadjustdata plus the adjust id and number. unAuditBatch
        // filters on adjust.id when it checks stage locks.
        Set<String> fieldSet = DynUtils.getDynamicTypeProperties("bcm_rptadjustdata");
        fieldSet.add("adjust.id");
        fieldSet.add("adjust.number");
        return String.join(",", fieldSet);
    }
}
