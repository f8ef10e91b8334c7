package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Checks the base information of each head: it belongs to the context's model, scenario, year and
 * period, it has a process, and a head of a merge-related process has its (merge) organization.
 * When the entries are written to the cube as they are saved ({@code isSysToMDD}), every row must
 * lie in the head's scenario, year and period as well.
 */
public class AdjustBaseInfoCheckValidator extends AbstractValidator {

    private final boolean isSysToMDD;

    public AdjustBaseInfoCheckValidator(boolean isSysToMDD) {
        this.isSysToMDD = isSysToMDD;
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        String key = getValidatorKey();
        if (DynUtils.getBaseId(key, adjust, "model") != getModelId()
                || DynUtils.getBaseId(key, adjust, "scenario") != getCtx().getScenarioId()
                || DynUtils.getBaseId(key, adjust, "year") != getCtx().getFyId()
                || DynUtils.getBaseId(key, adjust, "period") != getCtx().getPeriodId()) {
            addErrorMessage(adjust, ResManager.loadKDString("分录的体系、情景、年或期间与当前操作不一致。", "AdjustBaseInfoCheckValidator_0",
                    "fi-bcm-business", new Object[0]));
            return;
        }
        String process = DynUtils.getProperty(adjust, "process");
        if (process == null || process.trim().isEmpty()) {
            addErrorMessage(adjust, ResManager.loadKDString("分录的过程不能为空。", "AdjustBaseInfoCheckValidator_1",
                    "fi-bcm-business", new Object[0]));
            return;
        }
        if (OrgRelaProcessMembPool.isRelaProcess(process) && DynUtils.getBaseId(key, adjust, "entity") == 0L) {
            addErrorMessage(adjust, ResManager.loadKDString("关联过程的分录必须指定合并组织。", "AdjustBaseInfoCheckValidator_2",
                    "fi-bcm-business", new Object[0]));
            return;
        }
        if (isSysToMDD) {
            for (DynamicObject row : adjustDataList) {
                if (DynUtils.getBaseId(key, row, "scenario") != getCtx().getScenarioId()
                        || DynUtils.getBaseId(key, row, "year") != getCtx().getFyId()
                        || DynUtils.getBaseId(key, row, "period") != getCtx().getPeriodId()) {
                    addRowErrorMsg(row, ResManager.loadKDString("分录行的情景、年或期间与分录不一致，不能同步数据。", "AdjustBaseInfoCheckValidator_3",
                            "fi-bcm-business", new Object[0]));
                }
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustBaseInfoCheckValidator";
    }
}
