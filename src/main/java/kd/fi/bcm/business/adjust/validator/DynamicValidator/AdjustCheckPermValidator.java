package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The user may change the entries: none carries a permission class that leaves the user without
 * rights or read only, and the user may write to the org the entry belongs to. Administrators of
 * the model pass. With {@link #setSkipOrg()} the org is not checked (the caller checks the orgs itself).
 */
public class AdjustCheckPermValidator extends AbstractValidator {

    private Set<Long> noEditIds;
    private PermissionService permService;
    private long entityDimId;
    private boolean skipOrg = false;

    /** Leaves the org of the entries unchecked. */
    public AdjustCheckPermValidator setSkipOrg() {
        this.skipOrg = true;
        return this;
    }

    @Override
    protected void beforeValidate() {
        permService = PermissionServiceImpl.getInstance(getModelId());
        noEditIds = new HashSet<>(16);
        if (permService.isAdmin()) {
            return;
        }
        List<Long> ids = getAdjustDys().stream().map(adjust -> adjust.getLong("id")).collect(Collectors.toList());
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMapBatch("bcm_rptadjust",
                String.valueOf(getModelId()), RequestContext.get().getUserId(), ids);
        noEditIds.addAll(permMap.get(PermClassEnum.NOPERM.getValue()));
        noEditIds.addAll(permMap.get(PermClassEnum.READONLY.getValue()));
        noEditIds.removeAll(permMap.get(PermClassEnum.EDIT.getValue()));
        entityDimId = getCtx().getSctx().getDimensionByNumber("Entity").getId();
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (permService.isAdmin()) {
            return;
        }
        if (noEditIds.contains(adjust.getLong("id"))) {
            addErrorMessage(adjust, ResManager.loadKDString("分录的权限类为无权或只读，不能操作。", "AdjustCheckPermValidator_0", "fi-bcm-business", new Object[0]));
            return;
        }
        long orgId = DynUtils.getBaseId(getValidatorKey(), adjust, "belongorg");
        if (!skipOrg && orgId != 0L && !permService.hasWritePerm(entityDimId, orgId)) {
            addErrorMessage(adjust, ResManager.loadKDString("没有分录所属组织的编辑权限，不能操作。", "AdjustCheckPermValidator_1", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckPermValidator";
    }
}
