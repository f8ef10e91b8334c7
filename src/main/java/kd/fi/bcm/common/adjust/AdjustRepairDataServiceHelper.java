package kd.fi.bcm.common.adjust;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * Keeps the belonging-org list of adjustment heads (entry "belongorglist" of bcm_rptadjust, member
 * "belongorgmem") in line with their rows. The org a row belongs to is the head's org when the row's process is a
 * merge-related process (the merge node books it), and the row's own entity otherwise; a head of a merge-related
 * process therefore belongs to its own org only.
 */
public class AdjustRepairDataServiceHelper {

    private static final String BELONG_ORG_LIST = "belongorglist";
    private static final String BELONG_ORG_MEMBER = "belongorgmem";

    private AdjustRepairDataServiceHelper() {
    }

    /**
     * Rebuilds the head's belonging-org list from the belonging orgs of its rows, already worked out by the caller
     * (null or empty when the head has no rows).
     *
     * @param resetHeadOrg whether the head's own org (belongorg and entity) is set to the first belonging org when
     *                     it is not one of them
     */
    public static void repairHeadBelongOrgList(DynamicObject head, List<Long> belongOrgIds, boolean resetHeadOrg) {
        boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(head.getString("process"));
        Set<Long> orgIds = new LinkedHashSet<>(8);
        if (relaProcess) {
            addOrg(orgIds, headOrgId(head));
        } else if (belongOrgIds != null) {
            belongOrgIds.forEach(orgId -> addOrg(orgIds, orgId == null ? 0L : orgId));
        }
        fill(head, orgIds, resetHeadOrg && !relaProcess);
    }

    /**
     * Rebuilds the head's belonging-org list from its rows (null or empty when it has none).
     *
     * @param resetHeadOrg whether the head's own org (belongorg and entity) is set to the first belonging org when
     *                     it is not one of them
     */
    public static void repairHeadBelongOrgListByDyna(DynamicObject head, Collection<DynamicObject> entries, boolean resetHeadOrg) {
        String headProcess = head.getString("process");
        boolean relaHead = OrgRelaProcessMembPool.isRelaProcess(headProcess);
        Set<Long> orgIds = new LinkedHashSet<>(8);
        if (entries != null) {
            String modelNum = null;
            for (DynamicObject entry : entries) {
                String process = headProcess;
                if (entry.containsProperty("process")) {
                    Object value = entry.get("process");
                    if (value instanceof DynamicObject) {
                        process = ((DynamicObject) value).getString("number");
                    } else if (IDynamicObjectModel.toLong(value) != 0L) {
                        if (modelNum == null) {
                            modelNum = MemberReader.findModelNumberById(IDynamicObjectModel.toLong(head.get("model_id")));
                        }
                        process = MemberReader.findProcessMemberById(modelNum, IDynamicObjectModel.toLong(value)).getNumber();
                    }
                }
                addOrg(orgIds, OrgRelaProcessMembPool.isRelaProcess(process) ? headOrgId(head)
                        : IDynamicObjectModel.toLong(entry.get("entity_id")));
            }
        }
        if (orgIds.isEmpty() && relaHead) {
            addOrg(orgIds, headOrgId(head));
        }
        fill(head, orgIds, resetHeadOrg && !relaHead);
    }

    private static long headOrgId(DynamicObject head) {
        long belongOrg = IDynamicObjectModel.toLong(head.get("belongorg_id"));
        return belongOrg != 0L ? belongOrg : IDynamicObjectModel.toLong(head.get("entity_id"));
    }

    private static void addOrg(Set<Long> orgIds, long orgId) {
        if (orgId != 0L) {
            orgIds.add(orgId);
        }
    }

    private static void fill(DynamicObject head, Set<Long> orgIds, boolean resetHeadOrg) {
        DynamicObjectCollection list = head.getDynamicObjectCollection(BELONG_ORG_LIST);
        list.clear();
        for (Long orgId : orgIds) {
            DynamicObject row = list.addNew();
            row.set(BELONG_ORG_MEMBER, orgId);
        }
        if (resetHeadOrg && !orgIds.isEmpty() && !orgIds.contains(IDynamicObjectModel.toLong(head.get("belongorg_id")))) {
            Long first = orgIds.iterator().next();
            head.set("belongorg", first);
            head.set("entity", first);
        }
    }
}
