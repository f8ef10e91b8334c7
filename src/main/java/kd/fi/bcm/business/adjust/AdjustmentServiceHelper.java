package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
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
