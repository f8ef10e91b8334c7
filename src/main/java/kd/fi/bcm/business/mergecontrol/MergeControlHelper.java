package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

/**
 * Quote scenes and organization versions of merge control. A quote scene (a versioned scenario
 * member, isversioned, naming the scene it quotes, scenequote) takes its data from that scene; in it
 * only the organizations that opened their own version for a year and period ({@code bcm_versionedorg})
 * keep their own data, the others are locked to the source scene's.
 */
public class MergeControlHelper {

    private MergeControlHelper() {
    }

    /**
     * The organizations above the one with the long number ("Entity!P1!C1"), nearest first, with
     * the organization itself when {@code includeSelf}: rows of {@code bcm_entitymembertree} (id,
     * number, longnumber) of the model.
     */
    public static DynamicObjectCollection getOrgParents(long modelId, String longNumber, boolean includeSelf) {
        List<String> numbers = new ArrayList<>(Arrays.asList(longNumber.split("!")));
        if (!includeSelf && !numbers.isEmpty()) {
            numbers.remove(numbers.size() - 1);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber",
                new QFBuilder("model", "=", modelId).and("number", "in", numbers).toArray());
        rows.sort(Comparator.comparing((DynamicObject row) -> -numbers.indexOf(row.getString("number"))));
        return rows;
    }

    /** True when the scene quotes another scene: its member is versioned (isversioned). */
    public static boolean isQuoteScene(long modelId, long sceneId) {
        return Boolean.TRUE.equals(MemberReader.findScenaMemberById(modelId, sceneId).getProperty("isversioned"));
    }

    /** The scene the quote scene takes its data from, its member's scenequote; 0 when the scene quotes none. */
    public static long getSrcScene(long modelId, long sceneId) {
        IDNumberTreeNode scene = MemberReader.findScenaMemberById(modelId, sceneId);
        Object quote = scene.getProperty("scenequote.id");
        return Boolean.TRUE.equals(scene.getProperty("isversioned")) && quote instanceof Number ? ((Number) quote).longValue() : 0L;
    }

    /** True when the organization opened its version in the scene for the year and period. */
    public static boolean isVersionedOrg(long modelId, long sceneId, long yearId, long periodId, Long orgId) {
        return orgId != null && QueryServiceHelper.exists("bcm_versionedorg", new QFBuilder("model", "=", modelId)
                .and("scenario", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId)
                .and("org", "=", orgId).toArray());
    }

    /** The numbers of the organizations that opened their version in the scene for the year and period. */
    public static Set<String> getAllVersionedOrgs(long modelId, long sceneId, long yearId, long periodId) {
        Set<String> orgs = new HashSet<>(16);
        QueryServiceHelper.query("bcm_versionedorg", "org.number", new QFBuilder("model", "=", modelId)
                .and("scenario", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId).toArray())
                .forEach(row -> orgs.add(row.getString("org.number")));
        return orgs;
    }

    /** True when the scene is a quote scene and the organization has no version of its own there. */
    public static boolean isQuoteLocked(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        return isQuoteScene(modelId, sceneId) && !isVersionedOrg(modelId, sceneId, yearId, periodId, orgId);
    }

    /**
     * Sets the data source ("mergedatasource", see MergeDataSourceEnum) of merge nodes in the scene,
     * year and period ({@code bcm_mergesetentity}, one row per node): organization id -> data source.
     * A node's existing row is updated, a node without one gets a new row. Returns the rows saved.
     */
    public static Object[] saveMergeDataSet(Long modelId, Long sceneId, Long yearId, Long periodId,
            Map<Long, String> orgId2DataSource) {
        if (orgId2DataSource == null || orgId2DataSource.isEmpty()) {
            return new Object[0];
        }
        DynamicObject[] existing = BusinessDataServiceHelper.load("bcm_mergesetentity",
                "model,scenario,year,period,org,mergedatasource,modifier,modifytime",
                new QFBuilder("model", "=", modelId).and("scenario", "=", sceneId).and("year", "=", yearId)
                        .and("period", "=", periodId).and("org", "in", orgId2DataSource.keySet()).toArray());
        Map<Long, DynamicObject> org2Row = new java.util.HashMap<>(existing.length);
        for (DynamicObject row : existing) {
            org2Row.put(row.getLong("org_id"), row);
        }
        long userId = RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        List<DynamicObject> rows = new ArrayList<>(orgId2DataSource.size());
        orgId2DataSource.forEach((orgId, dataSource) -> {
            DynamicObject row = org2Row.get(orgId);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
                row.set("model", modelId);
                row.set("scenario", sceneId);
                row.set("year", yearId);
                row.set("period", periodId);
                row.set("org", orgId);
            }
            row.set("mergedatasource", dataSource);
            row.set("modifier", userId);
            row.set("modifytime", now);
            rows.add(row);
        });
        return SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * The data source of every merge node that has one set in the scene, year and period: organization id ->
     * "mergedatasource".
     */
    public static Map<Long, String> geAllMergeDs(long modelId, long sceneId, long yearId, long periodId) {
        Map<Long, String> result = new java.util.HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergesetentity", "org,mergedatasource",
                new QFBuilder("model", "=", modelId).and("scenario", "=", sceneId).and("year", "=", yearId)
                        .and("period", "=", periodId).toArray())) {
            result.put(row.getLong("org"), row.getString("mergedatasource"));
        }
        return result;
    }

    /** The data source of the merge node, SIRpt when none is set. */
    public static kd.fi.bcm.common.enums.MergeDataSourceEnum getMergeSource(Long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        String index = geAllMergeDs(modelId, sceneId, yearId, periodId).get(orgId);
        for (kd.fi.bcm.common.enums.MergeDataSourceEnum e : kd.fi.bcm.common.enums.MergeDataSourceEnum.values()) {
            if (e.getIndex().equals(index)) {
                return e;
            }
        }
        return kd.fi.bcm.common.enums.MergeDataSourceEnum.SIRpt;
    }

    /**
     * The positions their parent does not merge in the scene, year and period (bcm_mergestructinfo ismerge false), as
     * "parentNumber!orgNumber": a long number ending with one (or holding it followed by "!") is that position or below it.
     */
    public static Set<String> getNoMergeByNumber(Long modelId, Long sceneId, Long yearId, Long periodId) {
        Set<String> orgs = new HashSet<>(16);
        QueryServiceHelper.query("bcm_mergestructinfo", "orgpnumber,orgnumber", new QFBuilder("model", "=", modelId)
                .and("scenario", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId)
                .and("ismerge", "=", Boolean.FALSE).toArray()).forEach(row -> orgs.add(row.getString("orgpnumber") + "!" + row.getString("orgnumber")));
        return orgs;
    }

    /**
     * The process groups unit eliminations are generated in: the model's elimination process "ADJ" with the processes
     * below it, in tree order; none when the model has no "ADJ" process.
     */
    public static List<List<String>> getUnitElimProcesses(long modelId) {
        List<List<String>> groups = new ArrayList<>(1);
        IDNumberTreeNode adj = MemberReader.findMemberByNumber(
                MemberReader.findModelNumberById(modelId), "Process", "ADJ");
        if (adj != IDNumberTreeNode.NotFoundTreeNode) {
            List<String> group = new ArrayList<>();
            group.add(adj.getNumber());
            adj.getAllChildren().forEach(child -> group.add(child.getNumber()));
            groups.add(group);
        }
        return groups;
    }

    /**
     * The merge structure of the scene, year and period: parent number, organization number -> whether the parent
     * merges it (bcm_mergestructinfo ismerge); a pair without a row is merged.
     */
    public static Table<String, String, Boolean> getAllStructInfoForTable(long modelId, long sceneId, long yearId, long periodId) {
        Table<String, String, Boolean> table = HashBasedTable.create();
        QueryServiceHelper.query("bcm_mergestructinfo", "orgpnumber,orgnumber,ismerge", new QFBuilder("model", "=", modelId)
                .and("scenario", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId).toArray())
                .forEach(row -> table.put(row.getString("orgpnumber"), row.getString("orgnumber"), row.getBoolean("ismerge")));
        return table;
    }

    /**
     * The ids of the entity members at or below the member with the long number that sit at a position its
     * parent does not merge (see getNoMergeByNumber), with all their descendants.
     */
    public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(Long modelId, Long sceneId, Long yearId, Long periodId, String longNumber) {
        Set<String> positions = getNoMergeByNumber(modelId, sceneId, yearId, periodId);
        Set<Long> ids = new HashSet<>(16);
        for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId).values()) {
            String number = node.getLongNumber();
            if (number.equals(longNumber) || number.startsWith(longNumber + "!")) {
                for (String position : positions) {
                    if (("!" + number + "!").contains("!" + position + "!")) {
                        ids.add(node.getId());
                        break;
                    }
                }
            }
        }
        return ids;
    }
}
