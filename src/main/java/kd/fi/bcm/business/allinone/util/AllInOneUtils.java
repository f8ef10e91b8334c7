package kd.fi.bcm.business.allinone.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Merge-status questions of other modules about a merge org.
 */
public class AllInOneUtils {

    private AllInOneUtils() {
    }

    /** Whether the default-currency merge flow of the org (by number) is submitted in the version. */
    public static boolean isSubmitted(Long modelId, String orgNumber, Long sceneId, Long yearId, Long periodId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNumber);
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        return MergeStatusHelper.getMcStatus(modelId, sceneId, yearId, periodId, org.getId()).getFlow().isSubmit();
    }

    /** For each org number, whether its default-currency merge flow is submitted in the version. */
    public static Map<String, Boolean> isSubmittedBatch(Long modelId, Set<String> orgNumbers, Long sceneId, Long yearId, Long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<Long, String> id2Number = new HashMap<>(orgNumbers.size());
        Map<String, Boolean> result = new HashMap<>(orgNumbers.size());
        for (String number : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, number);
            result.put(number, Boolean.FALSE);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                id2Number.put(org.getId(), number);
            }
        }
        Map<Long, McStatus> statuses = MergeStatusHelper.batchGetMcStatus(modelId, sceneId, yearId, periodId, id2Number.keySet());
        statuses.forEach((orgId, status) -> result.put(id2Number.get(orgId), status.getFlow().isSubmit()));
        return result;
    }
}
