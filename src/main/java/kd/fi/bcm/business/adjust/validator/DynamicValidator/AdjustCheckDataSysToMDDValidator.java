package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Before entries are written to the cube: the merge-control flow of each head's organization
 * ({@code belongorg}) must still be in progress, i.e. not submitted, in the context's scenario,
 * year and period.
 */
public class AdjustCheckDataSysToMDDValidator extends AbstractValidator {

    /** The merge-level adjustment and elimination processes, closed once the org's merge flow is submitted. */
    public static final List<String> submitProcessList = Collections.unmodifiableList(Arrays.asList("ADJ", "EJE", "CADJ", "CCADJ", "TADJ"));

    private Map<Long, McStatus> orgStatus;

    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        Set<Long> orgIds = new HashSet<>(16);
        getAdjustDys().forEach(adjust -> orgIds.add(DynUtils.getBaseId(getValidatorKey(), adjust, "belongorg")));
        orgIds.remove(0L);
        orgStatus = McStatus.batchGetMcStatus(getModelId(), orgIds, getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        long orgId = DynUtils.getBaseId(getValidatorKey(), adjust, "belongorg");
        McStatus status = orgStatus.get(orgId);
        if (status != null && status.getFlow().isSubmit()) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("智能合并中组织%s的状态不是“处理中”，不能同步数据。", "AdjustCheckDataSysToMDDValidator_0",
                    "fi-bcm-business", new Object[0]), BcmThreadCache.findNodeById(getModelNum(), "Entity", orgId).getNumber()));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataSysToMDDValidator";
    }
}
