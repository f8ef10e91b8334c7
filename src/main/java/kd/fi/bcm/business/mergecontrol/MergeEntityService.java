package kd.fi.bcm.business.mergecontrol;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The organisations of merge control as a versioned scenario sees them: an organisation that opened its own
 * version in the scenario for a year and period ({@code bcm_versionedorg}) keeps its own data there.
 */
public class MergeEntityService {

    private MergeEntityService() {
    }

    public static MergeEntityService getInstance() {
        return new MergeEntityService();
    }

    /**
     * The numbers of the organisations among {@code orgIds} that opened their version in the scenario for the year
     * and period; a shared position counts by its organisation's number.
     */
    public Set<String> getVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        Set<String> versioned = new HashSet<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return versioned;
        }
        Set<String> allVersioned = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgNode != IDNumberTreeNode.NotFoundTreeNode && allVersioned.contains(orgNode.getNumber())) {
                versioned.add(orgNode.getNumber());
            }
        }
        return versioned;
    }
}
