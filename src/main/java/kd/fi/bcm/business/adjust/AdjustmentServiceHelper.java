package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Services on adjustment entries (heads {@code bcm_rptadjust}, rows {@code bcm_rptadjustdata}).
 */
public class AdjustmentServiceHelper {

    private AdjustmentServiceHelper() {
    }

    /**
     * The text of a failure for the user: a business exception's message; otherwise the class and
     * message of the deepest cause with the first lines of its stack.
     */
    public static String toString_Adj(Throwable t) {
        if (t == null) {
            return "";
        }
        if (t instanceof KDException && t.getMessage() != null) {
            return t.getMessage();
        }
        return ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 5);
    }

    /**
     * Marks whether the entries still adjust the check records they were made from: with
     * {@code linked} false their check-record links are dropped, so those records no longer show
     * an adjustment.
     */
    public static void updateCheckTmplState(long modelId, List<Long> adjustIds, boolean linked) {
        if (linked || adjustIds == null || adjustIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFBuilder("model", "=", modelId).add("elim", "in", adjustIds)
                .add("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()).toArray());
    }

    /**
     * The numbers of the orgs of the tree (rows with "id") that hold entries of the scenario, year
     * and period not yet audited.
     */
    public static Set<String> collectUnAuditAdjust(long modelId, long scenarioId, long yearId, long periodId, DynamicObjectCollection orgTree) {
        Set<String> result = new LinkedHashSet<>(16);
        if (orgTree == null || orgTree.isEmpty()) {
            return result;
        }
        Set<Long> orgIds = new HashSet<>(orgTree.size());
        orgTree.forEach(org -> orgIds.add(org.getLong("id")));
        QFBuilder qf = new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
                .add("period", "=", periodId).add("entity", "in", orgIds).add("status", "!=", RptAdjustStatusEnum.AUDIT.status());
        QueryServiceHelper.query("bcm_rptadjust", "entity.number", qf.toArray()).forEach(row -> result.add(row.getString("entity.number")));
        return result;
    }

    /**
     * Writes the rows of the heads into the cube ({@code isAudit}: written as audited; else taken
     * back), per version (scenario, year, period) of the heads, in one process at a time when
     * {@code sameProcess}. Heads whose rows lie in a locked scope are not written: with the thread
     * cache's "ignoreLock" the lock is flagged as "isLockException", else each becomes an error of
     * the result. The heads written are the result's successes.
     */
    public static void sycToMDD(OperationResult result, List<Long> adjustIds, boolean isAudit, AdjustTypeEnum type, boolean sameProcess) {
        if (adjustIds == null || adjustIds.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> byVersion = new LinkedHashMap<>(4);
        QueryServiceHelper.query("bcm_rptadjust", "id,number,model,scenario,year,period", new QFilter("id", "in", adjustIds).toArray())
                .forEach(head -> byVersion.computeIfAbsent(head.getLong("model") + "|" + head.getLong("scenario") + "|" + head.getLong("year")
                        + "|" + head.getLong("period"), k -> new ArrayList<>(16)).add(head));
        for (List<DynamicObject> heads : byVersion.values()) {
            DynamicObject first = heads.get(0);
            long model = first.getLong("model");
            long scene = first.getLong("scenario");
            long year = first.getLong("year");
            long period = first.getLong("period");
            Set<Long> ids = new LinkedHashSet<>(heads.size());
            heads.forEach(head -> ids.add(head.getLong("id")));
            HashBasedTable<Long, Long, List<String>> locks = AdjustOperationHelper.batchCheckOlapDataLockByIds("sycToMDD_" + type.name(),
                    new AdjustOperationContext(model, scene, year, period), ids, null);
            if (!locks.isEmpty()) {
                if (Boolean.TRUE.equals(ThreadCache.get("ignoreLock"))) {
                    ThreadCache.put("isLockException", true);
                    continue;
                }
                for (DynamicObject head : heads) {
                    long id = head.getLong("id");
                    if (locks.containsRow(id)) {
                        ids.remove(id);
                        OperateErrorInfo info = new OperateErrorInfo();
                        info.setErrorLevel(ErrorLevel.Error.name());
                        info.setPkValue(id);
                        info.setMessage(String.format(ResManager.loadKDString("%1$s : 分录行所在的数据已锁定：%2$s", "AdjustmentServiceHelper_0", "fi-bcm-business", new Object[0]),
                                head.getString("number"), locks.row(id).values()));
                        result.addErrorInfo(info);
                    }
                }
            }
            if (sameProcess) {
                AdjustCheckServiceHelper.doSysToMddSameProcess(model, scene, year, period, ids, isAudit);
            } else {
                AdjustCheckServiceHelper.doSysToMdd(model, scene, year, period, ids, isAudit);
            }
            result.getSuccessPkIds().addAll(ids);
        }
    }

    /**
     * Whether the source entry (linkagelinksource) of each linkage entry has the status, by
     * linkage entry id; a linkage entry whose source does not gets an error in the result.
     */
    public static Map<Long, Boolean> batchCheckSourceAdjust(List<DynamicObject> linkAdjusts, RptAdjustStatusEnum status, OperationResult result) {
        Map<Long, Boolean> checked = new HashMap<>(linkAdjusts.size() * 2);
        Set<Long> sourceIds = new HashSet<>(16);
        linkAdjusts.forEach(adjust -> sourceIds.add(DynUtils.getBaseId(adjust, "linkagelinksource")));
        Map<Long, String> sourceStatus = new HashMap<>(16);
        QueryServiceHelper.query("bcm_rptadjust", "id,status", new QFilter("id", "in", sourceIds).toArray())
                .forEach(row -> sourceStatus.put(row.getLong("id"), row.getString("status")));
        for (DynamicObject adjust : linkAdjusts) {
            boolean ok = status.status().equals(sourceStatus.get(DynUtils.getBaseId(adjust, "linkagelinksource")));
            checked.put(adjust.getLong("id"), ok);
            if (!ok) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setErrorLevel(ErrorLevel.Error.name());
                info.setPkValue(adjust.getLong("id"));
                info.setMessage(String.format(ResManager.loadKDString("%1$s : 源分录不是%2$s状态。", "AdjustmentServiceHelper_1", "fi-bcm-business", new Object[0]),
                        adjust.getString("number"), status.text()));
                result.addErrorInfo(info);
            }
        }
        return checked;
    }

    /**
     * A filter on entry rows ({@code bcm_rptadjustdata}) of the processes: with investing companies
     * the rows of those orgs, with orgs the rows of entries belonging to those orgs (either may be
     * null: no condition).
     */
    public static QFilter getAdjustDataQFByProcess(List<String> processes, Set<String> investCompanyNums, Set<String> orgNums) {
        QFilter qf = new QFilter("process.number", "in", processes);
        if (investCompanyNums != null) {
            qf.and(new QFilter("entity.number", "in", investCompanyNums));
        }
        if (orgNums != null) {
            qf.and(new QFilter("adjust.entity.number", "in", orgNums));
        }
        return qf;
    }

    /** The member id a row holds in the dimension field; 0 when it holds none. */
    public static Long transformDimid(DynamicObject rowData, String fieldmapped) {
        return DynUtils.getBaseId("transformDimid", rowData, fieldmapped);
    }

    /**
     * Carries a row into the next year by the loss carry-forward rules: the first rule whose
     * source members match the row's combination (dimension field to member number) moves the row
     * to the rule's target members. A row no rule matches is left as it is.
     */
    public static void changeCarryYearAdjustElim(VersionParam versionParam, Map<String, String> dimComb,
                                                 List<LossCarryScheme> lossCarrySchemes, DynamicObject entry) {
        String modelNum = MemberReader.findModelNumberById(versionParam.getModelId());
        SchemeContext sctx = LossCarryScheme.getLossCarryDimCtx(versionParam.getModelId());
        for (LossCarryScheme scheme : lossCarrySchemes) {
            if (!scheme.isMatch(dimComb)) {
                continue;
            }
            for (Map.Entry<String, String> target : scheme.getTarget().entrySet()) {
                Dimension dim = findByField(sctx, target.getKey());
                if (dim == null) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getEntity(), target.getValue());
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    entry.set(dim.getFieldmapped(), node.getId());
                    dimComb.put(dim.getFieldmapped(), node.getNumber());
                }
            }
            return;
        }
    }

    private static Dimension findByField(SchemeContext sctx, String field) {
        for (Dimension dim : sctx.getDimensions()) {
            if (field.equals(dim.getFieldmapped())) {
                return dim;
            }
        }
        return null;
    }

    /**
     * Rebuilds the common members of the heads from their rows: a dimension whose member is the
     * same on every default-currency row of a head becomes a common member of the head
     * ({@code commembentry}), in dimension order. A head without rows keeps its common members.
     */
    public static void rebuildAdjustCommembEntry(Long modelId, List<DynamicObject> heads, List<DynamicObject> entries) {
        Map<Long, List<DynamicObject>> rowsByHead = new HashMap<>(16);
        for (DynamicObject row : entries) {
            if (row.getBoolean("isdefaultcurrency")) {
                rowsByHead.computeIfAbsent(DynUtils.getBaseId(row, "adjust"), k -> new ArrayList<>(8)).add(row);
            }
        }
        List<Dimension> dims = SchemeContext.getInstance(modelId).getDimensions();
        for (DynamicObject head : heads) {
            List<DynamicObject> rows = rowsByHead.get(head.getLong("id"));
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            DynamicObjectCollection common = head.getDynamicObjectCollection("commembentry");
            common.clear();
            int seq = 0;
            for (Dimension dim : dims) {
                Set<Long> members = new HashSet<>(4);
                rows.forEach(row -> members.add(DynUtils.getBaseId(row, dim.getFieldmapped())));
                if (members.size() == 1) {
                    DynamicObject com = common.addNew();
                    com.set("comdimension", dim.getId());
                    com.set("commembid", members.iterator().next());
                    com.set("seq", seq++);
                }
            }
        }
    }

    /**
     * The heads whose rows in the model's scenario, year and period match the filter, grouped by
     * the member the rows hold in {@code groupField} (all under 0 when no field is given).
     */
    public static Map<Long, Set<Object>> collectAdjust(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                      String groupField, QFilter dataFilter) {
        QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId);
        if (dataFilter != null) {
            qf.and(dataFilter);
        }
        String fields = groupField == null ? "adjust" : "adjust," + groupField;
        Map<Long, Set<Object>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", fields, qf.toArray())) {
            long key = groupField == null ? 0L : row.getLong(groupField);
            result.computeIfAbsent(key, k -> new LinkedHashSet<>(16)).add(row.getLong("adjust"));
        }
        return result;
    }
}
