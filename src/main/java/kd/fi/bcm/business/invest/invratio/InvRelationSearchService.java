package kd.fi.bcm.business.invest.invratio;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Searches behind the shareholding-ratio (investment relation) pages: which organizations may take
 * part in an operation of a period, by period status and by the user's permission.
 */
public class InvRelationSearchService {

    private InvRelationSearchService() {
    }

    /**
     * The organization numbers, among the given ones, whose status ({@code datastatus} or
     * {@code entrystatus}) is open in the period. Without period control (model parameter CM012 off)
     * every organization is open.
     */
    public static Set<String> batchSelectPeriodStatusOpen(Long modelId, Set<String> orgNums, Long scenarioId,
            Long yearId, Long periodId, String statusField) {
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            return new HashSet<>(orgNums);
        }
        return PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNums, scenarioId, yearId, periodId,
                statusField);
    }

    /**
     * The organizations, among the given entity members, on which the current user has write
     * permission; the others are left out.
     */
    public static Set<Long> dealNoPermOrg(Set<Long> orgIds, Long modelId) {
        Set<Long> permOrgIds = new HashSet<>(orgIds.size());
        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        for (Long orgId : orgIds) {
            if (PermissionServiceImpl.getInstance(modelId).hasWritePerm(entityDimId, orgId)) {
                permOrgIds.add(orgId);
            }
        }
        return permOrgIds;
    }
}
