package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 按成员范围查询成员明细。
 * <p>
 * A range is a member and a range value: 10 the member itself; 20 its direct children; 30 itself and its direct
 * children; 40 all its descendants; 50 itself and all its descendants; 60 its leaf descendants; 70 itself and its
 * leaf descendants; 80 its descendants that are not leaves; 90 itself and all its descendants. A detail type
 * MEMBERPERM keeps the members the current user may see (read or write); an administrator sees every member.
 */
public class QueryMemberDetailsHelper {

    private QueryMemberDetailsHelper() {
    }

    /**
     * The ids of the members in the ranges listed: each map gives the member id ("id"), its parent id ("pid",
     * which picks the member's position under that parent when the member is also shared elsewhere; blank or 0
     * for any) and the range value ("scope").
     *
     * @param modelId 体系id
     * @param entity 成员实体，如 bcm_entitymembertree
     * @param rangeList 成员范围
     */
    public static Set<Long> queryMemberIdsByListData(Long modelId, String entity, List<Map<String, String>> rangeList) {
        Set<Long> ids = new LinkedHashSet<>();
        if (rangeList == null) {
            return ids;
        }
        for (Map<String, String> range : rangeList) {
            long id = LongUtil.toLong(range.get("id"));
            long pid = LongUtil.toLong(range.get("pid"));
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, id);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            node = position(node, pid);
            String scope = range.get("scope");
            int value = scope == null || scope.trim().isEmpty() ? 10 : Integer.parseInt(scope.trim());
            for (IDNumberTreeNode n : inRange(node, value)) {
                ids.add(n.getId());
            }
        }
        return ids;
    }

    /**
     * The ids of the members in the range of the member.
     */
    public static Set<Long> queryMemberIdsByRange(String entity, Long memberId, int range, String modelId, DetailTypeEnum detailType) {
        Set<Long> ids = new LinkedHashSet<>();
        long model = LongUtil.toLong(modelId);
        IDNumberTreeNode node = MemberReader.findMemberById(model, entity, memberId);
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            visible(inRange(node, range), model, entity, detailType).forEach(n -> ids.add(n.getId()));
        }
        return ids;
    }

    /**
     * The ids of the members in a range the user defined (a member and a range value, as above), as
     * {@link #queryMemberIdsByRange}.
     */
    public static Set<Long> getMemberIdsByDefinedRange(String entity, Long memberId, Integer range, String modelId, DetailTypeEnum detailType) {
        return queryMemberIdsByRange(entity, memberId, range == null ? 10 : range, modelId, detailType);
    }

    /**
     * The numbers of the members in the range of the member, found by its id or, when the id finds none, by its
     * number.
     */
    public static Set<String> queryMemberNumbersByRange(String entity, Long memberId, String number, int range, String modelId,
            DetailTypeEnum detailType) {
        Set<String> numbers = new LinkedHashSet<>();
        long model = LongUtil.toLong(modelId);
        IDNumberTreeNode node = MemberReader.findMemberById(model, entity, memberId);
        if (node == IDNumberTreeNode.NotFoundTreeNode && number != null) {
            node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(model), entity, number);
        }
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            visible(inRange(node, range), model, entity, detailType).forEach(n -> numbers.add(n.getNumber()));
        }
        return numbers;
    }

    /**
     * The organisations as their base members: a shared organisation (one copied from another) gives the id it is
     * copied from, any other its own id.
     */
    public static Set<Long> change2BaseMember(Set<Long> orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom",
                new QFilter("id", "in", new ArrayList<>(orgIds)).toArray())) {
            long copyFrom = org.getLong("copyfrom");
            ids.add(copyFrom != 0L ? copyFrom : org.getLong("id"));
        }
        return ids;
    }

    /** With MEMBERPERM the members the current user may read or write; all of them otherwise. */
    private static List<IDNumberTreeNode> visible(List<IDNumberTreeNode> nodes, long modelId, String entity, DetailTypeEnum detailType) {
        if (detailType != DetailTypeEnum.MEMBERPERM || nodes.isEmpty()) {
            return nodes;
        }
        Set<Long> seen = PermissionServiceImpl.getInstance(modelId).matchReadOrWritePermMembers(nodes.get(0).getDimId(), entity,
                nodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
        return nodes.stream().filter(n -> seen.contains(n.getId())).collect(Collectors.toList());
    }

    /** The member's position under the parent, among the member itself, its base member and their shared copies. */
    private static IDNumberTreeNode position(IDNumberTreeNode node, long parentId) {
        if (parentId == 0L || node.getParent() != null && parentId == node.getParent().getId()) {
            return node;
        }
        IDNumberTreeNode base = node.getBaseTreeNode();
        List<IDNumberTreeNode> positions = new ArrayList<>();
        positions.add(base);
        positions.addAll(base.getShareNodes());
        for (IDNumberTreeNode p : positions) {
            if (p.getParent() != null && parentId == p.getParent().getId()) {
                return p;
            }
        }
        return node;
    }

    private static List<IDNumberTreeNode> inRange(IDNumberTreeNode node, int range) {
        List<IDNumberTreeNode> out = new ArrayList<>();
        switch (range) {
            case 10:
                out.add(node);
                break;
            case 20:
                out.addAll(node.getChildren());
                break;
            case 30:
                out.add(node);
                out.addAll(node.getChildren());
                break;
            case 40:
                out.addAll(node.getAllChildren());
                break;
            case 50:
            case 90:
                out.add(node);
                out.addAll(node.getAllChildren());
                break;
            case 60:
                leaves(node, out);
                break;
            case 70:
                out.add(node);
                leaves(node, out);
                break;
            case 80:
                node.getAllChildren().stream().filter(c -> !c.isLeaf()).forEach(out::add);
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的成员范围：%s。", "QueryMemberDetailsHelper_0",
                        "fi-bcm-business", new Object[0]), range));
        }
        return out;
    }

    private static void leaves(IDNumberTreeNode node, List<IDNumberTreeNode> out) {
        node.getAllChildren().stream().filter(IDNumberTreeNode::isLeaf).forEach(out::add);
    }
}
