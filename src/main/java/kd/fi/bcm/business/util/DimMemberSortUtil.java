/*
 * Keeps bcm_memberorder in step with the member cache. The dimension's number leads to its root
 * node, and the root and all its descendants are compared by id with the rows stored for the
 * model, dimension and scheme. On any difference those rows are deleted and the cached members are
 * written back with dseq 1 to n.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The stored order of the members of a dimension (bcm_memberorder: dseq, per consolidation scheme for entities)
 * that extended data is sorted by.
 */
public class DimMemberSortUtil {

    private DimMemberSortUtil() {
    }

    /**
     * Stores the dimension's members again in tree order (depth first) when the stored order does not hold
     * exactly the dimension's members (members were added or removed since it was stored).
     */
    public static void compareTimeOfChangeAndRefresh(Long modelId, long cslschemeId, long dimId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter("id", "=", dimId).toArray());
        if (dim == null) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The root member carries the dimension's own number, so that number serves as both the
        // dimension and the member argument.
        IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNum, dim.getString("number"), dim.getString("number"));
        if (root == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        List<IDNumberTreeNode> members = new ArrayList<>();
        members.add(root);
        members.addAll(root.getAllChildren());
        QFilter stored = new QFilter("model", "=", modelId).and("dimid", "=", dimId).and("cslschemeid", "=", cslschemeId);
        List<DynamicObject> storedRows = QueryServiceHelper.query("bcm_memberorder", "memberid", stored.toArray());
        Set<Long> storedIds = new HashSet<>();
        for (DynamicObject row : storedRows) {
            storedIds.add(row.getLong("memberid"));
        }
        Set<Long> memberIds = new HashSet<>();
        for (IDNumberTreeNode member : members) {
            memberIds.add(member.getId());
        }
        // Count and id set are both checked: 5 stored rows holding ids {a,b,c,d} against 4 members
        // {a,b,c,d} fail on size and are rebuilt. Position is not compared, so members that moved,
        // with none added or removed, keep the old order.
        if (storedRows.size() == members.size() && memberIds.equals(storedIds)) {
            return;
        }
        // Old rows go first so the insert below leaves exactly one row per member.
        DB.update(DBRoute.of("bcm"), "delete from t_bcm_memberorder where fmodelid = ? and fdimid = ? and fcslschemeid = ?", new Object[]{modelId, dimId, cslschemeId});
        long[] ids = DB.genLongIds("t_bcm_memberorder", members.size());
        List<Object[]> params = new ArrayList<>(members.size());
        for (int i = 0; i < members.size(); i++) {
            // dseq starts at 1 with the root, which was added to the list first.
            params.add(new Object[]{ids[i], modelId, dimId, cslschemeId, members.get(i).getId(), members.get(i).getNumber(), i + 1});
        }
        DB.executeBatch(DBRoute.of("bcm"), "insert into t_bcm_memberorder (fid, fmodelid, fdimid, fcslschemeid, fmemberid, fnumber, fdseq) values (?, ?, ?, ?, ?, ?, ?)", params);
    }
}
