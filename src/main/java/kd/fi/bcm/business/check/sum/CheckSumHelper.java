/*
 * Supports the check-record summary entity (bcm_checkrecordsum) in four ways: it maps orgs to
 * currencies, orders a pair of org ids, assigns summary numbers, and audits or unaudits summaries.
 * doAudit and unAudit share a pipeline. They load the requested summaries and screen each one in
 * validateDataBeforeAudit, which sorts failures into error buckets. They then resolve the detail
 * check records through bcm_checkrecord_link and act on the summaries that passed. Audit runs
 * CheckServiceHelper.check on the pending detail records. Unaudit runs CheckUtil.unAuditBatch and
 * then deletes the summary and its links. Both mutate the shared CheckParam and re-sum through
 * CheckServiceHelper.sumCheckRecord, then turn the error buckets into one message in
 * getAuditMessage.
 */
package kd.fi.bcm.business.check.sum;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CheckSumHelper {
    /**
     * Shared by doAudit and unAudit to log each re-sum and any exception thrown while unauditing.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckSumHelper.class);


    public static final int PAGE_SIZE = 10000;

    /**
     * Each key_* constant names one error bucket in the map that validateDataBeforeAudit builds;
     * it creates a list for each of the thirteen keys, and getAuditMessage reads them in a fixed
     * priority order.
     */
    private static final String key_orgreadonly = "key_orgreadonly";
    private static final String key_orgstatus = "key_orgstatus";
    private static final String key_tmplcheckfail = "key_tmplcheckfail";
    private static final String key_periodentrystatus = "key_periodentrystatus";
    private static final String key_sumrecordstatus = "key_sumrecordstatus";
    private static final String key_checkrecordstatus = "key_checkrecordstatus";
    private static final String key_checkrecorddeleted = "key_checkrecorddeleted";
    private static final String key_executecheckdirecterror = "key_executecheckdirecterror";
    private static final String key_executeunAuditerror = "key_executeunAuditerror";
    private static final String key_executeunAuditLock = "key_executeunAuditLock";
    private static final String key_adjustunautolock = "key_adjustunautolock";
    private static final String key_adjustsharelock = "key_adjustsharelock";
    private static final String key_quoteLocked = "key_quoteLocked";
    /**
     * Comma-separated select list for summary rows: ids, numbers and long numbers of the entity,
     * my-side and opposite-side orgs, plus currency, converted difference, diff mode, status and
     * isautoelim.
     */
    public static final String RECORD_SELECT_FIELDS = "id,number,model.id,checktmpl.id,entity.id,entity.number,entity.longnumber,myentity.id,myentity.number," +
            "myentity.longnumber, oppositeentity.id,oppositeentity.number,oppositeentity.longnumber,currency.number,cvtdifmoney,diffmode, status, isautoelim";

    /**
     * Entry-level select list that aliases each entryentity.x field to a flat name such as
     * entrydebit or entryid, so query rows can be read without the entryentity prefix.
     */
    public static final String ENTRY_SELECT_FIELDS = "id,entryentity.id as entryid,entryentity.checktmplentry as checktmplentry, entryentity.isdiffitem as isdiffitem," +
            "entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval," +
            "entryentity.entrycreelimval as entrycreelimval,entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number," +
            "entryentity.entrymycompany.id as entrymycompany.id,entryentity.entryorg.id as entryorg.id,entryentity.entrydiffmode as entrydiffmode,entryentity.entrymycvtmoney as entrymycvtmoney," +
            "entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq,entryentity.groupkey as groupkey";


    /**
     * 获取各报表组织下的币种
     */
    public static Map<String, String> getOrgCurrencyMap(CheckParam checkParam) {
        // The result maps an org number to its currency number; it is presized to the number of
        // merge entity ids in the parameter.
        Map<String, String> currencyMap = new HashMap<>(checkParam.getMergeEntityIds().size());
        // Restricts the org query to the parameter's model id and merge entity ids; the currency
        // lookup itself is evaluated for the parameter's year and period.
        QFilter modelQf = new QFilter("model", "=", checkParam.getModel().p1);
        QFilter idQf = new QFilter("id", "in", checkParam.getMergeEntityIds());
        DynamicObjectCollection orgs = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter[]{modelQf, idQf},
                checkParam.getYear().p1, checkParam.getPeriod().p1);
        // If two rows share an org number, the later row's currency overwrites the earlier one.
        orgs.forEach(dy -> currencyMap.put(dy.getString("number"),
                dy.getString("currency.number")));
        return currencyMap;
    }

    /**
     * 通过EntityKey获取双方组织的Id
     *
     * @return 编码较小的组织在前，较大的在后
     */
    public static Pair<Long, Long> getMyOpEntityIdByEntityKey(EntityKey key, Map<String, Long> orgNum2IdMap) {
        // Compares org numbers as strings, so the lexicographically smaller number comes first.
        // For example, mycompany "A01" and company "B02" yield (id of A01, id of B02). Equal
        // numbers take the else branch, and a number missing from the map yields a null in that
        // slot.
        if (key.getMycompany().compareTo(key.getCompany()) < 0) {
            return Pair.onePair(orgNum2IdMap.get(key.getMycompany()), orgNum2IdMap.get(key.getCompany()));
        } else {
            return Pair.onePair(orgNum2IdMap.get(key.getCompany()), orgNum2IdMap.get(key.getMycompany()));
        }
    }

    /**
     * Gives each summary a number in one of two ways. A summary reuses the number cached under its
     * genCacheKey; otherwise all remaining summaries get fresh numbers from the code rule service
     * in a single batch call.
     */
    public static void batchDealRecordSumNumber(List<DynamicObject> checkRecordSumList, Map<String, String> checkRecordSumNums) {
        List<DynamicObject> needGetCodeRuleNums = new ArrayList<>(16);
        checkRecordSumList.forEach(e -> {
            String num = checkRecordSumNums.get(genCacheKey(e));
            // A missing or empty cached number means the summary needs a code-rule number.
            if (StringUtils.isEmpty(num)) {
                needGetCodeRuleNums.add(e);
            } else {
                e.set("number", num);
            }
        });
        if (needGetCodeRuleNums.size() > 0) {
            // One new bcm_checkrecordsum object, stamped with the current time, serves as the
            // basis for the whole batch request of N numbers.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
            dy.set("createtime", TimeServiceHelper.now());
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_checkrecordsum", dy, null, needGetCodeRuleNums.size());
            // Throws when the service returns nothing or a different count than requested. The
            // count check runs before any fresh number is assigned, so on failure only the
            // summaries that reused cached numbers have been set.
            if (number == null || number.length != needGetCodeRuleNums.size()) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1",
                        "fi-bcm-business"));
            }
            // Numbers are handed out by position: the i-th returned number goes to the i-th
            // summary in the order they were collected.
            for (int i = 0; i < needGetCodeRuleNums.size(); i++) {
                DynamicObject dynamicObject = needGetCodeRuleNums.get(i);
                dynamicObject.set("number", number[i]);
            }
        }
    }

    /**
     * Fills the cache consulted by batchDealRecordSumNumber from existing summary rows, so a new
     * summary with the same key reuses the old number. When keys collide, the last row wins.
     */
    public static void cachecheckRecordSumNums(DynamicObjectCollection collection, Map<String, String> checkRecordSumNums) {
        collection.forEach(e -> {
            checkRecordSumNums.put(genCacheKey(e), e.getString("number"));
        });
    }

    /**
     * Builds a dot-joined key with a trailing dot. It uses the merge org's number, read from the
     * entity member tree via the row's model and entity ids, followed by the template, my entity,
     * opposite entity, status, isautoelim and createtype. For example, org "M1", template 10, orgs
     * 20 and 30, status 1, isautoelim 1 and createtype 0 give "M1.10.20.30.1.1.0.".
     */
    private static String genCacheKey(DynamicObject e) {
        IDNumberTreeNode mergeOrgNode = MemberReader.findMemberById(e.getLong("model"), "bcm_entitymembertree", e.getLong("entity"));
        return new StringBuilder(mergeOrgNode.getNumber()).append(".")
                .append(e.getString("checktmpl")).append(".")
                .append(e.getString("myentity")).append(".")
                .append(e.getString("oppositeentity")).append(".")
                .append(e.getString("status")).append(".")
                .append(e.getString("isautoelim")).append(".")
                .append(e.getString("createtype")).append(".").toString();
    }

    /**
     * 审核对账汇总记录
     */
    public static CheckResult doAudit(Set<Long> sumIds, CheckParam checkParam, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        // Reloads the requested summaries within the parameter's model. If any id is missing, the
        // whole audit fails before anything is validated or changed.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecordsum",
                "id,number,checktmpl.id,checktmpl.number,status,isautoelim,entity.id,entity.number",
                new QFilter[]{
                        new QFilter("model", "=", checkParam.getModel().p1),
                        new QFilter("id", "in", sumIds)
                });
        if (dynamicObjects.size() != sumIds.size()) {
            return CheckResult.fail(ResManager.loadKDString("对账汇总记录已被删除，请刷新后重试。",
                    "CheckSumHelper_1", "fi-bcm-business"));
        }

        // Lookup from summary id to row, used later to report numbers and to log; on duplicate ids
        // the first row is kept.
        Map<Long, DynamicObject> sumRecordMap = dynamicObjects.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        // Passing true applies the audit rules. The pair holds the summary ids that passed every
        // check, plus error buckets already filled for those that did not.
        Pair<Set<Long>, Map<String, List<String>>> validateData = validateDataBeforeAudit(dynamicObjects, checkParam, true);
        Set<Long> needDealSumIds = validateData.p1;
        Map<String, List<String>> errorNumbers = validateData.p2;
        if (needDealSumIds.size() > 0) {
            // Fetches the links for all passing summaries at once, then loads every linked detail
            // record in a single query instead of one query per summary.
            DynamicObjectCollection sumRecordLinkCollection = QueryServiceHelper.query("bcm_checkrecord_link",
                    "checkrecordsum.id,checkrecord",
                    new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1),
                            new QFilter("checkrecordsum", "in", needDealSumIds),
                    });
            DynamicObjectCollection recordCollection = QueryServiceHelper.query("bcm_checkrecord",
                    "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name," +
                            "checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable",
                    new QFilter[]{new QFilter("id", "in", sumRecordLinkCollection.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet()))});
            // Groups the links by summary id so each summary can find its own detail records.
            Map<Long, List<DynamicObject>> groupLinkMap = sumRecordLinkCollection.stream().collect(Collectors.groupingBy(e -> e.getLong("checkrecordsum.id")));
            for (Long sumId : needDealSumIds) {
                List<DynamicObject> groupLinks = groupLinkMap.get(sumId);
                // A summary with no links is skipped without any error being recorded.
                if (CollectionUtils.isEmpty(groupLinks)) {
                    continue;
                }
                Set<Long> checkRecordIds = groupLinks.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet());
                List<DynamicObject> dos = recordCollection.stream().filter(e -> checkRecordIds.contains(e.getLong("id")))
                        .collect(Collectors.toList());
                // The summary counts as stale when fewer detail records are found than it has
                // links. For example, 3 links but only 2 surviving records puts its number in the
                // deleted bucket.
                if (dos.size() == groupLinks.size()) {
                    Set<Long> needDealCheckRecords = new HashSet<>(16);
                    Set<Long> needReSumMergeEntity = new HashSet<>(16);
                    Set<Long> needReSumTmpl = new HashSet<>(16);
                    boolean isPass = true;
                    for (DynamicObject e : dos) {
                        // Only detail records with status 1 are audited. In DIRECT diff mode, any
                        // record in another status rejects the whole summary; in other modes such
                        // records are simply left out.
                        if (e.getInt("status") == 1) {
                            needDealCheckRecords.add(e.getLong("id"));
                            needReSumMergeEntity.add(e.getLong("entity.id"));
                            needReSumTmpl.add(e.getLong("checktmpl.id"));
                        } else {
                            if (diffPair.p1 == DiffModeEnum.DIRECT) {
                                errorNumbers.get(key_checkrecordstatus).add(sumRecordMap.get(sumId).getString("number"));
                                isPass = false;
                                break;
                            }
                        }
                    }
                    // The check runs only when at least one pending record exists and the summary
                    // was not rejected.
                    if (needDealCheckRecords.size() > 0 && isPass) {
                        // The shared CheckParam is overwritten for each summary: the record ids,
                        // isAutoElim "2" and the first record's entity. These values carry into
                        // later iterations and back to the caller.
                        checkParam.put("checkRecordIds", needDealCheckRecords);
                        checkParam.setIsAutoElim("2");
                        Pair<Long, String> entityPair = Pair.onePair(dos.get(0).getLong("entity.id"), dos.get(0).getString("entity.number"));
                        checkParam.setEntity(entityPair);
                        CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), diffPair);
                        // A failed check records the summary number with the returned message and
                        // skips the re-sum for that summary.
                        if (checkResult != null && !checkResult.getSuccess()) {
                            errorNumbers.get(key_executecheckdirecterror).add(String.format(ResManager.loadKDString
                                    ("%1$s执行失败:%2$s", "CheckSumHelper_2", "fi-bcm-business"),
                                    sumRecordMap.get(sumId).getString("number"), checkResult.getMessage()));
                            continue;
                        } else if (checkResult != null && checkResult.getData() != null && checkResult.getData() instanceof Map) {
                            Map<String, Object> re = (Map<String, Object>) checkResult.getData();
                            // A successful check whose data map contains lockAdjustInfo still
                            // re-sums, but the summary is also listed in the lock bucket.
                            if (re.containsKey("lockAdjustInfo")) {
                                errorNumbers.get(key_executeunAuditLock).add(sumRecordMap.get(sumId).getString("number"));
                            }
                        }
                        //核对完后重新汇总对账状态
                        checkParam.setMergeEntityIds(Lists.newArrayList(needReSumMergeEntity));
                        checkParam.setCheckTmpl(Pair.onePair(needReSumTmpl.toArray(new Long[0]), null));
                        CheckServiceHelper.sumCheckRecord(checkParam);
                        logger.info(String.format("CheckSumHelper.doAudit  reSumCheckRecord " +
                                        " mergeOrg number: %1$s  checktmpl number: %2$s",
                                sumRecordMap.get(sumId).getString("entity.number"),
                                sumRecordMap.get(sumId).getString("checktmpl.number")));
                    }
                } else {
                    errorNumbers.get(key_checkrecorddeleted).add(sumRecordMap.get(sumId).getString("number"));
                }
            }
        }
        // Always returns success; any failures reach the caller only as text in the message.
        return CheckResult.success(getAuditMessage(errorNumbers));
    }


    public static CheckResult unAudit(Set<Long> sumIds, CheckParam checkParam) {
        // Same reload-and-count guard as doAudit: one missing summary fails the whole call.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecordsum",
                "id,number,checktmpl.id,checktmpl.number,status,isautoelim,entity.id,entity.number",
                new QFilter[]{
                        new QFilter("model", "=", checkParam.getModel().p1),
                        new QFilter("id", "in", sumIds)
                });
        if (dynamicObjects.size() != sumIds.size()) {
            return CheckResult.fail(ResManager.loadKDString("对账汇总记录已被删除，请刷新后重试。",
                    "CheckSumHelper_1", "fi-bcm-business"));
        }

        Map<Long, DynamicObject> sumRecordMap = dynamicObjects.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        // Passing false applies the unaudit rules, which accept only summaries with status 2 and
        // isautoelim "2".
        Pair<Set<Long>, Map<String, List<String>>> validateData = validateDataBeforeAudit(dynamicObjects, checkParam, false);
        Set<Long> needDealSumIds = validateData.p1;
        Map<String, List<String>> errorNumbers = validateData.p2;
        if (needDealSumIds.size() > 0) {
            DynamicObjectCollection sumRecordLinkCollection = QueryServiceHelper.query("bcm_checkrecord_link",
                    "checkrecordsum.id,checkrecord",
                    new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1),
                            new QFilter("checkrecordsum", "in", needDealSumIds),
                    });
            DynamicObjectCollection recordCollection = QueryServiceHelper.query("bcm_checkrecord",
                    "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name," +
                            "checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable",
                    new QFilter[]{new QFilter("id", "in",
                            sumRecordLinkCollection.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet()))});
            Map<Long, List<DynamicObject>> groupLinkMap = sumRecordLinkCollection.stream().collect(Collectors.groupingBy(e -> e.getLong("checkrecordsum.id")));
            for (Long sumId : needDealSumIds) {
                List<DynamicObject> groupLinks = groupLinkMap.get(sumId);
                if (CollectionUtils.isEmpty(groupLinks)) {
                    continue;
                }
                Set<Long> checkRecordIds = groupLinks.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet());
                List<DynamicObject> dos = recordCollection.stream().filter(e -> checkRecordIds.contains(e.getLong("id")))
                        .collect(Collectors.toList());
                Set<Long> needDealCheckRecords = new HashSet<>(16);
                // Cleared only when unAuditBatch throws. It decides whether this summary is
                // deleted and re-summed.
                boolean isContine = true;
                for (DynamicObject e : dos) {
                    // Only detail records that are both auto-eliminated ("2") and in status 2 are
                    // sent to unAuditBatch; other linked records are left untouched.
                    if ("2".equals(e.getString("isautoelim")) && e.getInt("status") == 2) {
                        needDealCheckRecords.add(e.getLong("id"));
                    }
                }
                if (needDealCheckRecords.size() > 0) {
                    try {
                        Map<String, Pair<Set<Long>, String>> unAuditBatch = CheckUtil.unAuditBatch(Lists.newArrayList(needDealCheckRecords), "bcm_checkrecordsum", checkParam);
                        // Each lock key returned by unAuditBatch is mapped to its error bucket:
                        // adjuststagelock to the unaudit-lock bucket, plus adjustsharelock and
                        // adjustunautolock. These are reported, but the summary is still deleted
                        // below.
                        if (!unAuditBatch.isEmpty()) {
                            if (unAuditBatch.containsKey("adjuststagelock")) {
                                errorNumbers.get(key_executeunAuditLock).add(sumRecordMap.get(sumId).getString("number"));
                            }
                            if (unAuditBatch.containsKey("adjustsharelock")) {
                                errorNumbers.get(key_adjustsharelock).add(sumRecordMap.get(sumId).getString("number"));
                            }
                            if (unAuditBatch.containsKey("adjustunautolock")) {
                                errorNumbers.get(key_adjustunautolock).add(sumRecordMap.get(sumId).getString("number"));
                            }
                        }
                    } catch (Exception t) {
                        // On an exception the summary, its links and its totals are left in place,
                        // and the exception message is reported with the summary number.
                        isContine = false;
                        logger.error("--kd.fi.bcm.business.check.sum.CheckSumHelper.unAudit--:" + ThrowableHelper.toString(t));
                        errorNumbers.get(key_executeunAuditerror).add(String.format(ResManager.loadKDString("%1$s执行失败:%2$s",
                                "CheckSumHelper_2", "fi-bcm-business"), sumRecordMap.get(sumId).getString("number"),
                                t.getMessage()));
                    }
                }
                // Also runs when no detail record needed unauditing, so such a summary is deleted
                // outright. The summary row is removed first, then its link rows within the model,
                // and then its one merge entity and template are re-summed.
                if (isContine) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checkrecordsum"), new Long[]{sumId});
                    DeleteServiceHelper.delete("bcm_checkrecord_link", new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1),
                            new QFilter("checkrecordsum", "=", sumId),});
                    checkParam.setMergeEntityIds(Lists.newArrayList(sumRecordMap.get(sumId).getLong("entity.id")));
                    checkParam.setCheckTmpl(Pair.onePair(new Long[]{sumRecordMap.get(sumId).getLong("checktmpl.id")}, null));
                    CheckServiceHelper.sumCheckRecord(checkParam);
                    logger.info(String.format("CheckSumHelper.unAudit reSumCheckRecord " +
                                    " mergeOrg number: %1$s  checktmpl number: %2$s",
                            sumRecordMap.get(sumId).getString("entity.number"),
                            sumRecordMap.get(sumId).getString("checktmpl.number")));
                }
            }
        }
        return CheckResult.success(getAuditMessage(errorNumbers));
    }

    /**
     * Reports only the first non-empty bucket in priority order. For example, if both the
     * submitted-status bucket and the template bucket hold numbers, only the submitted ones are
     * listed. Every bucket must exist in the map, as validateDataBeforeAudit ensures.
     */
    private static String getAuditMessage(Map<String, List<String>> errorNumbers) {
        StringBuilder msg = new StringBuilder();
        // 按优先级只提示第一类存在的错误
        if (errorNumbers.get(key_orgreadonly).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("当前用户对如下记录合并节点只读：%s",
                    "CheckSumHelper_3", "fi-bcm-business"), String.join(",", errorNumbers.get(key_orgreadonly))))
                    .append("\n");
        } else if (errorNumbers.get(key_orgstatus).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录合并节点默认币流程状态已提交：%s",
                    "CheckSumHelper_4", "fi-bcm-business"), String.join(",", errorNumbers.get(key_orgstatus))))
                    .append("\n");
        } else if (errorNumbers.get(key_tmplcheckfail).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的对账模板不可用：%s",
                    "CheckSumHelper_5", "fi-bcm-business"), String.join(",", errorNumbers.get(key_tmplcheckfail))))
                    .append("\n");
        } else if (errorNumbers.get(key_periodentrystatus).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录合并节点数据期间或调整分录期间未开启：%s",
                    "CheckSumHelper_6", "fi-bcm-business"), String.join(",", errorNumbers.get(key_periodentrystatus))))
                    .append("\n");
        } else if (errorNumbers.get(key_sumrecordstatus).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录不符合执行条件：%s",
                    "CheckSumHelper_7", "fi-bcm-business"), String.join(",", errorNumbers.get(key_sumrecordstatus))))
                    .append("\n");
        } else if (errorNumbers.get(key_checkrecordstatus).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的明细对账记录不符合执行条件：%s",
                    "CheckSumHelper_8", "fi-bcm-business"), String.join(",", errorNumbers.get(key_checkrecordstatus))))
                    .append("\n");
        } else if (errorNumbers.get(key_checkrecorddeleted).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的明细对账记录已被更新，请重新汇总数据：%s",
                    "CheckSumHelper_9", "fi-bcm-business"), String.join(",", errorNumbers.get(key_checkrecorddeleted))))
                    .append("\n");
        } else if (errorNumbers.get(key_quoteLocked).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s",
                    "CheckSumHelper_11", "fi-bcm-business"), String.join(",", errorNumbers.get(key_quoteLocked))))
                    .append("\n");
        } else if (errorNumbers.get(key_executeunAuditLock).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录所对应的分录维度组合被分阶段锁定：%s",
                    "CheckSumHelper_12", "fi-bcm-business"), String.join(",", errorNumbers.get(key_executeunAuditLock))))
                    .append("\n");
        } else if (errorNumbers.get(key_adjustunautolock).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录所对应的分录存在手工修改：%s",
                    "CheckSumHelper_13", "fi-bcm-business"), String.join(",", errorNumbers.get(key_adjustunautolock))))
                    .append("\n");
        } else if (errorNumbers.get(key_adjustsharelock).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录所对应的分录存在共享分录：%s",
                    "CheckSumHelper_14", "fi-bcm-business"), String.join(",", errorNumbers.get(key_adjustsharelock))))
                    .append("\n");
        } else if (errorNumbers.get(key_executecheckdirecterror).size() > 0) {
            // Execution errors already carry their own formatted text, so they are listed one per
            // line instead of being joined after a prefix.
            errorNumbers.get(key_executecheckdirecterror).forEach(s -> {
                msg.append(s).append("\n");
            });
        } else if (errorNumbers.get(key_executeunAuditerror).size() > 0) {
            errorNumbers.get(key_executeunAuditerror).forEach(s -> {
                msg.append(s).append("\n");
            });
        }
        // With no errors in any bucket, the generic success text is returned.
        if (msg.length() == 0) {
            msg.append(ResManager.loadKDString("操作成功。", "CheckSumHelper_10", "fi-bcm-business"));
        }
        return msg.toString();
    }
    /**
     * Sorts each summary into exactly one error bucket or into the returned pass set. The checks
     * run in a fixed order: record status, then submitted org status, open periods, read-only
     * permission, template availability, and finally the quote lock.
     */
    private static Pair<Set<Long>, Map<String, List<String>>> validateDataBeforeAudit(DynamicObjectCollection dynamicObjects,
                                                                                      CheckParam checkParam, boolean isAudit) {
        // Distinct merge org numbers, so that submission and period status are each queried once
        // per org rather than once per summary.
        Set<String> mergeOrgs = dynamicObjects.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet());
        // Every bucket is created up front, so later get(key).add calls and getAuditMessage never
        // meet a missing list.
        Map<String, List<String>> errorNumbers = new HashMap<>(16);
        errorNumbers.put(key_orgreadonly, new ArrayList<>(16));
        errorNumbers.put(key_orgstatus, new ArrayList<>(16));
        errorNumbers.put(key_tmplcheckfail, new ArrayList<>(16));
        errorNumbers.put(key_periodentrystatus, new ArrayList<>(16));
        errorNumbers.put(key_sumrecordstatus, new ArrayList<>(16));
        errorNumbers.put(key_checkrecordstatus, new ArrayList<>(16));
        errorNumbers.put(key_checkrecorddeleted, new ArrayList<>(16));
        errorNumbers.put(key_executecheckdirecterror, new ArrayList<>(16));
        errorNumbers.put(key_executeunAuditerror, new ArrayList<>(16));
        errorNumbers.put(key_quoteLocked, new ArrayList<>(16));
        errorNumbers.put(key_executeunAuditLock, new ArrayList<>(16));
        errorNumbers.put(key_adjustsharelock, new ArrayList<>(16));
        errorNumbers.put(key_adjustunautolock, new ArrayList<>(16));
        Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(checkParam.getModel().p1, mergeOrgs, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1);
        Map<String, Boolean> periodAndEntryStatus = batchGetPeriodAndEntryStatus(checkParam, mergeOrgs);
        // When the model is in the user's limited model list, the read-only permission check below
        // is skipped.
        boolean isRoot = MemberPermHelper.getLimitedModelListByUser().contains(checkParam.getModel().p1);
        Map<String, Set<Long>> orgTmplEnableMap = new HashMap<>(16);
        // Groups template ids by org. For each org the available templates are those dispensed to
        // it and then effective for the year and period, which takes two queries per org.
        Map<String, Set<Long>> orgNumberTmplMap = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString("entity.number"),
                Collectors.mapping(e -> e.getLong("checktmpl.id"), Collectors.toSet())));
        orgNumberTmplMap.forEach((orgNum, tmpls) -> {
            Set<Long> orgDispensedTmpls = CheckUtil.queryDispensedTmpls(checkParam.getModel().p1, checkParam.getScene().p1, tmpls, null, Sets.newHashSet(orgNum));
            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(checkParam.getModel().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, orgDispensedTmpls);
            orgTmplEnableMap.put(orgNum, tmplIdSet);
        });
        Set<Long> needDealSumIds = new HashSet<>(16);
        // The Entity dimension id, needed for the per-org read-only permission check.
        Long entityId = MemberReader.getDimensionIdByNum(checkParam.getModel().p1, "Entity");
        PermissionService permService = PermissionServiceImpl.getInstance(checkParam.getModel().p1);
        dynamicObjects.forEach(e -> {
            // Audit accepts status 1 with isautoelim "1"; unaudit accepts status 2 with isautoelim
            // "2". For example, a status 2 record offered for audit lands in the status bucket.
            boolean statusPass = ((isAudit && 1 == e.getInt("status") && "1".equals(e.getString("isautoelim"))) ||
                    (!isAudit && 2 == e.getInt("status") && "2".equals(e.getString("isautoelim"))));
            if (statusPass) {
                // True means the org's default-currency process is already submitted, which blocks
                // the summary before any other check.
                if (orgStatus.get(e.getString("entity.number"))) {
                    errorNumbers.get(key_orgstatus).add(e.getString("number"));
                } else if (periodAndEntryStatus.get(e.getString("entity.number"))) {
                    if (!isRoot && permService.isAllReadPerm(entityId, "bcm_entitymembertree",
                            Sets.newHashSet(e.getLong("entity.id")))) {
                        errorNumbers.get(key_orgreadonly).add(e.getString("number"));
                    } else if (orgTmplEnableMap.get(e.getString("entity.number")) != null
                            && orgTmplEnableMap.get(e.getString("entity.number")).contains(e.getLong("checktmpl.id"))) {
                        // Only after every earlier check passes is the quote lock tested for the
                        // merge org in this model, scene, year and period.
                        if (MergeControlHelper.isQuoteLocked(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, e.getLong("entity.id"))) {
                            errorNumbers.get(key_quoteLocked).add(e.getString("number"));
                        } else {
                            needDealSumIds.add(e.getLong("id"));
                        }
                    } else {
                        errorNumbers.get(key_tmplcheckfail).add(e.getString("number"));
                    }
                } else {
                    errorNumbers.get(key_periodentrystatus).add(e.getString("number"));
                }
            } else {
                errorNumbers.get(key_sumrecordstatus).add(e.getString("number"));
            }
        });
        return Pair.onePair(needDealSumIds, errorNumbers);
    }

    /**
     * 对账汇总记录审核/反审核
     * 前提：数据期间开启
     * 前提2：分录期间开启
     */
    private static Map<String, Boolean> batchGetPeriodAndEntryStatus(CheckParam checkParam, Set<String> orgNumSet) {
        // Maps each org number to true when it may be processed.
        Map<String, Boolean> result = new HashMap<>(orgNumSet.size());
        // When the CM012 model parameter is off, period control is skipped and every org is
        // reported open.
        boolean periodManage = ConfigServiceHelper.getBoolParam(checkParam.getModel().p1, "CM012");
        if (periodManage) {
            //开启的数据期间
            Set<String> periodStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(checkParam.getModel().p1, orgNumSet, checkParam.getScene().p1,
                    checkParam.getYear().p1, checkParam.getPeriod().p1, "datastatus");
            // Entry status is queried only for orgs whose data period is open, so an org must be
            // in both sets. For example, orgs {A,B} with data open {A} and entry open {A} give A
            // true and B false.
            Set<String> entryStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(checkParam.getModel().p1, periodStatusOpen, checkParam.getScene().p1,
                    checkParam.getYear().p1, checkParam.getPeriod().p1, "entrystatus");
            orgNumSet.forEach(n -> {
                result.put(n, periodStatusOpen.contains(n) && entryStatusOpen.contains(n));
            });
        } else {
            orgNumSet.forEach(n -> {
                result.put(n, Boolean.TRUE);
            });
        }
        return result;
    }
}
