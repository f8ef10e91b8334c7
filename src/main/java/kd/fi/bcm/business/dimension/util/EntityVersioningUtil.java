package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * The versions of the organisations' positions in the merge structure ({@code bcm_entityversion}). A position (an
 * entity member under its parent) takes part in a period when one of its versions (of the scenario, or of every
 * scenario) is effective on the period's last day and has not expired by then; a position without versions always
 * takes part. A period's day is its fiscal year and its end month and day (an adjustment period takes the day of its
 * related period). In a quote scenario only the organisations that opened their own version stand in the tree.
 */
public class EntityVersioningUtil {

    private static final String ENTITY_VERSION = "bcm_entityversion";

    private EntityVersioningUtil() {
    }

    /**
     * The positions among {@code orgIds} that take part in the merge structure of the param's scenario, year and
     * period, id to number, in the order given. With {@code autoDelChild} a position under one that does not take
     * part is left out too; with {@code openSortedDictionary} each position kept is recorded in the param's sorted
     * dictionary with the change type it came in with. Ids of no organisation are left out.
     */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Long modelId = param.getModelId();
        Map<Long, IDNumberTreeNode> nodes = new LinkedHashMap<>(orgIds.size());
        Set<Long> checkIds = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            nodes.put(orgId, node);
            checkIds.add(orgId);
            for (IDNumberTreeNode p = node.getParent(); param.isAutoDelChild() && p != null; p = p.getParent()) {
                checkIds.add(p.getId());
            }
        }
        Map<Long, List<DynamicObject>> versions = loadVersions(modelId, param.getScenarioId(), checkIds);
        int day = periodDay(modelId, param.getYearNode(), param.getPeriodId());
        for (Map.Entry<Long, IDNumberTreeNode> e : nodes.entrySet()) {
            Long changeType = effectiveChangeType(versions.get(e.getKey()), day);
            if (changeType == null) {
                continue;
            }
            boolean ancestorsIn = true;
            for (IDNumberTreeNode p = e.getValue().getParent(); param.isAutoDelChild() && p != null && ancestorsIn; p = p.getParent()) {
                ancestorsIn = effectiveChangeType(versions.get(p.getId()), day) != null;
            }
            if (!ancestorsIn) {
                continue;
            }
            result.put(e.getKey(), e.getValue().getNumber());
            if (param.isOpenSortedDictionary()) {
                param.getSortedDictionary().put(e.getKey(), changeType);
            }
        }
        return result;
    }

    /**
     * Removes from the organisation rows (each with its {@code id}) those whose position does not take part in the
     * merge structure of the param's scenario, year and period.
     */
    public static void filterOrgsByMergeStruct(FilterOrgStructParam param, List<DynamicObject> orgs) {
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(orgs.size());
        orgs.forEach(org -> ids.add(org.getLong("id")));
        Map<Long, String> effective = filterEffectiveOrgByMergeStruct(param, ids);
        orgs.removeIf(org -> !effective.containsKey(org.getLong("id")));
    }

    /**
     * In a quote scenario, removes from the organisation rows (each with its {@code id}) those of the organisations
     * that did not open their own version there for the year and period (their data is the source scenario's); in
     * any other scenario the rows stay.
     */
    public static void filterVersionOrgTree(List<DynamicObject> orgs, long modelId, long yearId, long periodId, long scenarioId) {
        if (orgs == null || orgs.isEmpty() || !MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            return;
        }
        Set<String> versioned = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
        orgs.removeIf(org -> !versioned.contains(MemberReader.findEntityMemberById(modelId, org.getLong("id")).getNumber()));
    }

    /**
     * For each of {@code children} that is not among {@code effectiveOrgIds}, the positions under it that are
     * there: each is recorded in {@code removed} (its id, the id of the position above that does not take part, its
     * number) and, with {@code delChild}, taken out of {@code effectiveOrgIds}.
     */
    public static void dealNonEffectiveChildren(Long modelId, Collection<Long> children, Set<Long> effectiveOrgIds,
            Table<Long, Long, String> removed, boolean delChild) {
        for (Long orgId : new ArrayList<>(children)) {
            if (effectiveOrgIds.contains(orgId)) {
                continue;
            }
            for (IDNumberTreeNode child : MemberReader.findEntityMemberById(modelId, orgId).getAllChildren()) {
                if (effectiveOrgIds.contains(child.getId())) {
                    removed.put(child.getId(), orgId, child.getNumber());
                    if (delChild) {
                        effectiveOrgIds.remove(child.getId());
                    }
                }
            }
        }
    }

    /**
     * The positions among {@code orgIds} that lie under the organisation {@code parentNumber} (or are it), grouped
     * by organisation number. The positions of one number come in the order of the change types they came in with
     * ({@code sortedDictionary}: position id to change type id; the change-type tree's order, positions without a
     * change type last), then in tree order; the numbers come in the tree order of their first position.
     */
    public static Map<String, Set<Long>> sortOrgByChangeType(String modelNum, String parentNumber, Set<Long> orgIds,
            Map<Long, Long> sortedDictionary) {
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Map<Long, Integer> treeOrder = order(MemberReader.getAllNodeFromCache(DimEntityNumEnum.ENTITY.getEntityNum(), modelId).keySet());
        Map<Long, Integer> changeTypeOrder = order(MemberReader.getAllNodeFromCache("bcm_changetypemembertree", modelId).keySet());
        List<IDNumberTreeNode> nodes = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, orgId);
            if (node != IDNumberTreeNode.NotFoundTreeNode && isUnder(node, parentNumber)) {
                nodes.add(node);
            }
        }
        Comparator<IDNumberTreeNode> byChangeType = Comparator.comparingInt(node -> {
            Long changeType = sortedDictionary == null ? null : sortedDictionary.get(node.getId());
            return changeType == null ? Integer.MAX_VALUE : changeTypeOrder.getOrDefault(changeType, Integer.MAX_VALUE);
        });
        nodes.sort(byChangeType.thenComparingInt(node -> treeOrder.getOrDefault(node.getId(), Integer.MAX_VALUE)));
        Map<String, Set<Long>> result = new LinkedHashMap<>(16);
        nodes.stream().sorted(Comparator.comparingInt(node -> treeOrder.getOrDefault(node.getId(), Integer.MAX_VALUE)))
                .forEach(node -> result.computeIfAbsent(node.getNumber(), k -> new LinkedHashSet<>()));
        nodes.forEach(node -> result.get(node.getNumber()).add(node.getId()));
        return result;
    }

    private static boolean isUnder(IDNumberTreeNode node, String parentNumber) {
        for (IDNumberTreeNode n = node; n != null; n = n.getParent()) {
            if (n.getNumber().equals(parentNumber)) {
                return true;
            }
        }
        return false;
    }

    private static Map<Long, Integer> order(Collection<Long> ids) {
        Map<Long, Integer> order = new HashMap<>(ids.size());
        for (Long id : ids) {
            order.put(id, order.size());
        }
        return order;
    }

    private static Map<Long, List<DynamicObject>> loadVersions(Long modelId, Long scenarioId, Set<Long> orgIds) {
        Map<Long, List<DynamicObject>> versions = new HashMap<>(16);
        if (orgIds.isEmpty()) {
            return versions;
        }
        List<Long> scenarios = new ArrayList<>(2);
        scenarios.add(0L);
        if (scenarioId != null) {
            scenarios.add(scenarioId);
        }
        QFilter filter = new QFilter("model", "=", modelId).and("org", "in", new ArrayList<>(orgIds))
                .and("scenario", "in", scenarios);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_VERSION, "org,changetype,effectivedate,expirydate", filter.toArray())) {
            versions.computeIfAbsent(row.getLong("org"), k -> new ArrayList<>(2)).add(row);
        }
        return versions;
    }

    /**
     * The change type of the version effective on the day (0 for none), 0 for a position without versions, null
     * when the position does not take part that day.
     */
    private static Long effectiveChangeType(List<DynamicObject> versions, int day) {
        if (versions == null || versions.isEmpty()) {
            return 0L;
        }
        for (DynamicObject version : versions) {
            Date effective = version.getDate("effectivedate");
            Date expiry = version.getDate("expirydate");
            if ((effective == null || toDay(effective) <= day) && (expiry == null || toDay(expiry) > day)) {
                return version.getLong("changetype");
            }
        }
        return null;
    }

    /** The period's last day in the fiscal year, as yyyyMMdd. */
    private static int periodDay(Long modelId, IDNumberTreeNode yearNode, Long periodId) {
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        if (Boolean.TRUE.equals(periodNode.getProperty("isadjust"))) {
            periodNode = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelId),
                    (String) periodNode.getProperty("relatednumber"));
        }
        return yearNode.getYear() * 10000 + periodNode.getPeriodLastDay();
    }

    private static int toDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
