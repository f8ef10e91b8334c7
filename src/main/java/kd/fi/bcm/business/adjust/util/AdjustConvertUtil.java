package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;

/**
 * Currency and order helpers of adjustment entries. Rows of a head come in groups ({@code groupnum});
 * {@code dseq} is a row's place in its group, {@code showseq} its place in the head's list.
 */
public class AdjustConvertUtil {

    private AdjustConvertUtil() {
    }

    /**
     * The currencies besides its own that a multi-currency entry of a merge organization is kept
     * in: the currencies of the organization's direct children that differ from the
     * organization's currency, in the children's order. The business type does not narrow the
     * set. Empty for a leaf organization.
     */
    public static Set<Long> getMultipleCurrency(long modelId, long entityId, String businessType) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, entityId);
        Set<Long> currencies = new LinkedHashSet<>(4);
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return currencies;
        }
        String own = org.getCurrency();
        for (IDNumberTreeNode child : org.getChildren()) {
            String cur = child.getCurrency();
            if (cur != null && !cur.equals(own)) {
                IDNumberTreeNode curNode = MemberReader.findCurrencyMemberByNum(modelNum, cur);
                if (curNode != IDNumberTreeNode.NotFoundTreeNode) {
                    currencies.add(curNode.getId());
                }
            }
        }
        return currencies;
    }

    /** Numbers the rows of each group of each head 1, 2, ... ({@code dseq}) in the order given. */
    public static void resetSeq(List<DynamicObject> rows) {
        if (rows == null) {
            return;
        }
        Map<String, Integer> next = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            String group = row.getLong("adjust") + "#" + row.getString("groupnum");
            int seq = next.merge(group, 1, Integer::sum);
            row.set("dseq", String.valueOf(seq));
        }
    }

    /** Numbers the rows 1, 2, ... ({@code showseq}) in the order of the rule: by group number, then by place in the group. */
    public static void setAdjustDataShowSeq(Collection<DynamicObject> rows, AdjustDataSortRuleEnum rule) {
        if (rows == null) {
            return;
        }
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(comparator(rule));
        int seq = 0;
        for (DynamicObject row : sorted) {
            row.set("showseq", ++seq);
        }
    }

    /** {@link #setAdjustDataShowSeq} for the rows of each head on their own. */
    public static void setAdjustDataShowSeqByMoreAdjust(List<DynamicObject> rows, AdjustDataSortRuleEnum rule) {
        if (rows == null) {
            return;
        }
        Map<Long, List<DynamicObject>> byHead = new LinkedHashMap<>(16);
        rows.forEach(row -> byHead.computeIfAbsent(row.getLong("adjust"), k -> new ArrayList<>(16)).add(row));
        byHead.values().forEach(headRows -> setAdjustDataShowSeq(headRows, rule));
    }

    /** {@link #resetSeq}, then the show order of the rows, per head when {@code isByAdjust}, else of all rows together. */
    public static void batchResetSeq(List<DynamicObject> rows, boolean isByAdjust, AdjustDataSortRuleEnum rule) {
        resetSeq(rows);
        if (isByAdjust) {
            setAdjustDataShowSeqByMoreAdjust(rows, rule);
        } else {
            setAdjustDataShowSeq(rows, rule);
        }
    }

    private static Comparator<DynamicObject> comparator(AdjustDataSortRuleEnum rule) {
        // GROUPSEQ_SORT, the only rule: group number, then place in the group, numbers compared as numbers
        return Comparator.comparing((DynamicObject row) -> sortKey(row.getString("groupnum")))
                .thenComparing(row -> sortKey(row.getString("dseq")));
    }

    private static BigDecimal sortKey(String value) {
        try {
            return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
