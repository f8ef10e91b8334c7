/*
 * Checks a batch of heads before they are charged against. beforeValidate queries, once for the
 * whole batch, the charge entries already made from these heads in the target year and period, and
 * keeps their extend ids in chargedIds. validateSingle then tests each head against that set, so
 * beforeValidate must have run first.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * An entry may be charged against when it is audited, is not itself a charge, and has not been
 * charged against in the target year and period (context objects {@code tarYear},
 * {@code tarPeriod}) already.
 */
public class AdjustChargeCheckValidator extends AbstractValidator {

    /**
     * Ids of the heads that already have a charge entry pointing back to them through extend;
     * filled by beforeValidate and null until it runs.
     */
    private Set<Long> chargedIds;

    @Override
    protected void beforeValidate() {
        List<Long> ids = getAdjustDys().stream().map(adjust -> adjust.getLong("id")).collect(Collectors.toList());
        // When the context holds no tarYear or tarPeriod, 0L is used, so the query matches only
        // entries whose year or period is 0.
        QFBuilder qf = new QFBuilder("model", "=", getModelId())
                .add("extend", "in", ids)
                .add("sourcetype", "=", String.valueOf(ElimRptAdjSourceTypeEnum.CHARGE.getValue()))
                .add("year", "=", getCtx().getUserObject("tarYear", () -> 0L))
                .add("period", "=", getCtx().getUserObject("tarPeriod", () -> 0L));
        chargedIds = new HashSet<>(16);
        // A head charged more than once in the target period still adds its id to the set only
        // once.
        QueryServiceHelper.query("bcm_rptadjust", "extend", qf.toArray()).forEach(row -> chargedIds.add(row.getLong("extend")));
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The three tests are exclusive and run in order, so a head gets only the first message
        // that applies, e.g. an unaudited charge entry is reported as unaudited.
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            addErrorMessage(adjust, ResManager.loadKDString("只有已审核的分录可以冲销。", "AdjustChargeCheckValidator_0", "fi-bcm-business", new Object[0]));
        } else if (adjust.getInt("sourcetype") == ElimRptAdjSourceTypeEnum.CHARGE.getValue()) {
            addErrorMessage(adjust, ResManager.loadKDString("冲销生成的分录不能再冲销。", "AdjustChargeCheckValidator_1", "fi-bcm-business", new Object[0]));
        } else if (chargedIds.contains(adjust.getLong("id"))) {
            addErrorMessage(adjust, ResManager.loadKDString("分录已在目标期间冲销，不能重复冲销。", "AdjustChargeCheckValidator_2", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustChargeCheckValidator";
    }
}
