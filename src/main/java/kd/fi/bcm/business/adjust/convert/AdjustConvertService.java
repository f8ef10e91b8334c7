package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Converts the amounts of adjustment entry rows into the rows' currencies. A row's amounts before
 * conversion ({@code cvtbeforedebit}, {@code cvtbeforecredit}; when both are zero the row's own
 * debit and credit are taken) are in the currency of the default-currency row with the same head,
 * group number and sequence (the row's own currency when it is that row). Each row gets
 * before-conversion amounts times the rate from that currency to its own (1 for the same
 * currency), rounded to the scale of its account and currency, and the rate. Rates are the
 * closing rates ({@code periodend}, else {@code average}) of {@code bcm_exchagerate} in the
 * scenario, year and period: the organization's own rate first, else the model's (organization 0).
 */
public class AdjustConvertService {

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final Map<String, BigDecimal> rateCache = new HashMap<>(16);

    public AdjustConvertService(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public void batchConvert(Collection<DynamicObject> entries) {
        Map<String, Long> srcCurrency = new HashMap<>(16);
        for (DynamicObject row : entries) {
            if (row.getBoolean("isdefaultcurrency")) {
                srcCurrency.put(rowKey(row), DynUtils.getBaseId(row, "currency"));
            }
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber();
        for (DynamicObject row : entries) {
            long target = DynUtils.getBaseId(row, "currency");
            long source = srcCurrency.getOrDefault(rowKey(row), target);
            BigDecimal debit = row.getBigDecimal("cvtbeforedebit");
            BigDecimal credit = row.getBigDecimal("cvtbeforecredit");
            if (debit.signum() == 0 && credit.signum() == 0) {
                debit = row.getBigDecimal("debit");
                credit = row.getBigDecimal("credit");
                row.set("cvtbeforedebit", debit);
                row.set("cvtbeforecredit", credit);
                row.set("cvtbeforesummoney", debit.subtract(credit));
            }
            BigDecimal rate = source == target ? BigDecimal.ONE : getRate(DynUtils.getBaseId(row, "entity"), source, target);
            int scale = CurrencyScaleHandler.getNewCurrencyScale(modelId, sceneNum,
                    MemberReader.findCurrencyMemberById(modelNum, target).getNumber(),
                    MemberReader.findMemberById(modelNum, "bcm_accountmembertree", DynUtils.getBaseId(row, "account")).getNumber());
            BigDecimal cvtDebit = debit.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
            BigDecimal cvtCredit = credit.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
            row.set("rate", rate);
            row.set("debit", cvtDebit);
            row.set("credit", cvtCredit);
            row.set("summoney", cvtDebit.subtract(cvtCredit));
        }
    }

    private static String rowKey(DynamicObject row) {
        return DynUtils.getBaseId(row, "adjust") + "#" + row.getString("groupnum") + "#" + row.getString("dseq");
    }

    /** The rate from one currency to another for the organization; fails when none is kept. */
    private BigDecimal getRate(long orgId, long source, long target) {
        return rateCache.computeIfAbsent(orgId + "#" + source + "#" + target, k -> {
            BigDecimal rate = queryRate(orgId, source, target);
            if (rate == null && orgId != 0L) {
                rate = queryRate(0L, source, target);
            }
            if (rate == null) {
                String modelNum = MemberReader.findModelNumberById(modelId);
                throw new KDBizException(String.format(ResManager.loadKDString("找不到币种%1$s到%2$s的汇率。", "AdjustConvertService_0",
                        "fi-bcm-business", new Object[0]), MemberReader.findCurrencyMemberById(modelNum, source).getNumber(),
                        MemberReader.findCurrencyMemberById(modelNum, target).getNumber()));
            }
            return rate;
        });
    }

    private BigDecimal queryRate(long orgId, long source, long target) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_exchagerate", "periodend,average", new QFBuilder("model", "=", modelId)
                .and("entity", "=", orgId).and("scene", "=", scenarioId).and("fy", "=", yearId).and("period", "=", periodId)
                .and("source", "=", source).and("target", "=", target).toArray());
        if (row == null) {
            return null;
        }
        BigDecimal rate = row.getBigDecimal("periodend");
        if (rate.signum() == 0) {
            rate = row.getBigDecimal("average");
        }
        return rate.signum() == 0 ? null : rate;
    }
}
