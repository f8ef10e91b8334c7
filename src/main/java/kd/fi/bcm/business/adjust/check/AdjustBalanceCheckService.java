package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Debit-credit balance of an entry being built. The default-currency rows are grouped by group
 * number ({@link BalanceTypeEnum#BALANCE}) or by org number ({@link BalanceTypeEnum#BALANCEWITHORG});
 * a group whose debits and credits differ by more than the model's tolerance is handed to the
 * caller with the difference, to be balanced by a line of its own.
 */
public class AdjustBalanceCheckService {

    /** A group that does not balance: its key, its rows and debits less credits. */
    public static class NoBalanceGroup {

        private final String groupKey;
        private final List<DynamicObject> rows;
        private final BigDecimal diffSum;

        NoBalanceGroup(String groupKey, List<DynamicObject> rows, BigDecimal diffSum) {
            this.groupKey = groupKey;
            this.rows = rows;
            this.diffSum = diffSum;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public List<DynamicObject> getRows() {
            return rows;
        }

        public BigDecimal getDiffSum() {
            return diffSum;
        }
    }

    private final long modelId;

    public AdjustBalanceCheckService(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Hands every group of the head's rows that does not balance to the consumer.
     *
     * @return whether some group did not balance
     */
    public boolean computeIfNoBalance(BalanceTypeEnum balanceType, DynamicObject head, Collection<DynamicObject> rows, Consumer<NoBalanceGroup> consumer) {
        if (balanceType == null || BalanceTypeEnum.UNBALANCE == balanceType) {
            return false;
        }
        boolean single = !AdjustOperationHelper.isMultipleCurrencyElim(new LoadDynamicModel("AdjustBalanceCheckService", head));
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            if (!row.getBoolean("isdefaultcurrency")) {
                continue;
            }
            String key = BalanceTypeEnum.BALANCE == balanceType ? row.getString("groupnum")
                    : MemberReader.findEntityMemberById(modelId, DynUtils.getBaseId(row, "entity")).getNumber();
            groups.computeIfAbsent(key, k -> new ArrayList<>(8)).add(row);
        }
        BigDecimal tolerance = ConfigServiceHelper.getAdjustBalance(modelId);
        boolean noBalance = false;
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            BigDecimal diff = BigDecimal.ZERO;
            for (DynamicObject row : group.getValue()) {
                if (!single && row.getString("entryrowtype") != null && !row.getString("entryrowtype").trim().isEmpty()) {
                    continue;
                }
                diff = diff.add(amount(row, single ? "debit" : "cvtbeforedebit")).subtract(amount(row, single ? "credit" : "cvtbeforecredit"));
            }
            if (diff.abs().compareTo(tolerance == null ? BigDecimal.ZERO : tolerance) > 0) {
                noBalance = true;
                consumer.accept(new NoBalanceGroup(group.getKey(), group.getValue(), diff));
            }
        }
        return noBalance;
    }

    /**
     * Turns the amounts of a row to the other side, negated, when its members reverse the balance
     * direction (see {@link AdjustOperationHelper#isRedirectNegate}); the sums stay as they are.
     */
    public void resetAdjustDataMoneyRedirect(DynamicObject adjustData) {
        Map<String, Long> dimDataMap = new HashMap<>(16);
        for (Dimension dim : SchemeContext.getInstance(modelId).getDimensions()) {
            dimDataMap.put(dim.getNumber(), DynUtils.getBaseId(adjustData, dim.getFieldmapped()));
        }
        if (!AdjustOperationHelper.isRedirectNegate(modelId, dimDataMap)) {
            return;
        }
        swap(adjustData, "debit", "credit");
        swap(adjustData, "cvtbeforedebit", "cvtbeforecredit");
    }

    private static void swap(DynamicObject row, String debitField, String creditField) {
        BigDecimal debit = amount(row, debitField);
        BigDecimal credit = amount(row, creditField);
        row.set(debitField, credit.negate());
        row.set(creditField, debit.negate());
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal v = row.getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v;
    }
}
