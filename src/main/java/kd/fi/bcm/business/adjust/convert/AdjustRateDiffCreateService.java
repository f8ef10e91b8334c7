package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Balances the converted currencies of a multi-currency entry. The rows of one head in its
 * default currency balance as entered; a currency converted from them may not, because each row
 * is rounded on its own. For each other currency whose debits and credits differ, a rate
 * difference row ({@code entryrowtype} {@link AdjustEntryRowTypeEnum#RATE_DIFF}) is added on the
 * members of the currency's first row, taking up the difference. Rate difference rows already in
 * the list are dropped first.
 */
public class AdjustRateDiffCreateService {

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private boolean fromDataBase;

    public AdjustRateDiffCreateService(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    /**
     * The rows were loaded from the database rather than newly built: the old rate difference
     * rows dropped from the list are deleted from the database as well.
     */
    public void setFromDataBase(boolean fromDataBase) {
        this.fromDataBase = fromDataBase;
    }

    /**
     * The rows of one head without old rate difference rows, plus, when {@code isCreateDiff}, a
     * rate difference row per unbalanced converted currency.
     */
    public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> entries, boolean isCreateDiff) {
        String rateDiff = String.valueOf(AdjustEntryRowTypeEnum.RATE_DIFF.getValue());
        List<DynamicObject> result = new ArrayList<>(entries.size() + 2);
        Map<Long, List<DynamicObject>> byCurrency = new LinkedHashMap<>(4);
        List<Object> oldDiffIds = new ArrayList<>(4);
        for (DynamicObject row : entries) {
            if (rateDiff.equals(row.getString("entryrowtype"))) {
                oldDiffIds.add(row.getPkValue());
                continue;
            }
            result.add(row);
            if (!row.getBoolean("isdefaultcurrency")) {
                byCurrency.computeIfAbsent(DynUtils.getBaseId(row, "currency"), k -> new ArrayList<>(8)).add(row);
            }
        }
        if (fromDataBase && !oldDiffIds.isEmpty()) {
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("id", "in", oldDiffIds).toArray());
        }
        if (!isCreateDiff) {
            return result;
        }
        byCurrency.forEach((currency, rows) -> {
            BigDecimal diff = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                diff = diff.add(row.getBigDecimal("debit")).subtract(row.getBigDecimal("credit"));
            }
            if (diff.signum() != 0) {
                DynamicObject diffRow = AdjustOperationHelper.copyDynamicObject(rows.get(0), false);
                diffRow.set("entryrowtype", rateDiff);
                diffRow.set("model", modelId);
                diffRow.set("scenario", scenarioId);
                diffRow.set("year", yearId);
                diffRow.set("period", periodId);
                diffRow.set("rate", BigDecimal.ZERO);
                diffRow.set("cvtbeforedebit", BigDecimal.ZERO);
                diffRow.set("cvtbeforecredit", BigDecimal.ZERO);
                diffRow.set("cvtbeforesummoney", BigDecimal.ZERO);
                // a debit surplus is taken up on the credit side and the other way round
                diffRow.set("debit", diff.signum() < 0 ? diff.negate() : BigDecimal.ZERO);
                diffRow.set("credit", diff.signum() > 0 ? diff : BigDecimal.ZERO);
                diffRow.set("summoney", diff.negate());
                result.add(diffRow);
            }
        });
        return result;
    }
}
