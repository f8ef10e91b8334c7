package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 组织（实体维度成员）的查询服务。
 */
public class OrgServiceHelper {

    private static final String ORG_FIELDS = "id,number,name,parent.id,parent.number,longnumber,level,isleaf,storagetype,copyfrom.id,dseq";

    private OrgServiceHelper() {
    }

    /**
     * 体系下指定组织的信息，按树的顺序（长编码）排列；没有组织时为空集合。
     *
     * @param modelId 体系id
     * @param orgIds 组织id
     */
    public static DynamicObjectCollection getOrgList(long modelId, Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("id", "in", new ArrayList<>(orgIds)));
        return QueryServiceHelper.query("bcm_entitymembertree", ORG_FIELDS, filter.toArray(), "longnumber");
    }

    /**
     * 组织之上、数据随它们变动的各级父组织：从每个组织向上逐级取父组织，直到某父组织在该期间的合并结构中不合并这个下级
     * （bcm_mergestructinfo 的 ismerge 为否）、或其合并数据源为合并抵销数（CSTE，bcm_mergesetentity），或到了根组织；
     * 这样的父组织及其上级都不取。
     *
     * @param modelId 体系id
     * @param scenarioId 情景id
     * @param yearId 财年id
     * @param periodId 期间id
     * @param orgIds 组织id（各个位置）
     */
    public static Set<Long> findParentOrgIdsForIsMergeAndCSTE(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIds) {
        Set<Long> parentIds = new LinkedHashSet<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return parentIds;
        }
        Set<String> noMergePairs = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergestructinfo", "orgpnumber,orgnumber", new QFBuilder("model", "=", modelId)
                .and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("ismerge", "=", Boolean.FALSE).toArray())) {
            noMergePairs.add(row.getString("orgpnumber") + "!" + row.getString("orgnumber"));
        }
        Set<Long> csteOrgIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergesetentity", "org", new QFBuilder("model", "=", modelId)
                .and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("mergedatasource", "=", MergeDataSourceEnum.CSTE.getIndex()).toArray())) {
            csteOrgIds.add(row.getLong("org"));
        }
        for (Long orgId : orgIds) {
            IDNumberTreeNode child = MemberReader.findEntityMemberById(modelId, orgId);
            IDNumberTreeNode parent = child.getParent();
            while (parent != null && parent.getParent() != null
                    && !noMergePairs.contains(parent.getNumber() + "!" + child.getNumber())
                    && !csteOrgIds.contains(parent.getId())
                    && parentIds.add(parent.getId())) {
                child = parent;
                parent = parent.getParent();
            }
        }
        return parentIds;
    }

    /**
     * The consolidation scheme of the org: its own, else that of the org right under the root it lies below; 0 when
     * neither has one.
     */
    public static long getCslSchemeId(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "model,cslscheme,longnumber", new QFBuilder("id", "=", orgId).toArray());
        if (org == null) {
            return 0L;
        }
        if (org.getLong("cslscheme") != 0L) {
            return org.getLong("cslscheme");
        }
        String[] path = org.getString("longnumber").split("!");
        if (path.length < 2) {
            return 0L;
        }
        DynamicObject top = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme", new QFBuilder("model", "=", org.getLong("model"))
                .and("longnumber", "=", path[0] + "!" + path[1]).toArray());
        return top == null ? 0L : top.getLong("cslscheme");
    }

    private static final String TREE_FIELDS = "id,id as memberid,number,name,longnumber,level,isleaf,storagetype,copyfrom,parent,dseq,"
            + "currency.name as currencyname,currency.number as currencynumber";

    /** The org with the columns of the merge console; null when the model has no such org. */
    public static DynamicObject getOrg(long modelId, Long orgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_entitymembertree", TREE_FIELDS,
                new QFBuilder("model", "=", modelId).and("id", "=", orgId).toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The direct children of the org, in tree order. */
    public static DynamicObjectCollection getOrgChildren(long modelId, long parentId) {
        return QueryServiceHelper.query("bcm_entitymembertree", TREE_FIELDS,
                new QFBuilder("model", "=", modelId).and("parent", "=", parentId).toArray(), "dseq,longnumber");
    }

    /** Every org below the org, all levels, in tree order. */
    public static DynamicObjectCollection getAllOrgChildren(long modelId, long parentId) {
        DynamicObject parent = getOrg(modelId, parentId);
        if (parent == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("bcm_entitymembertree", TREE_FIELDS, new QFBuilder("model", "=", modelId)
                .and("longnumber", "like", parent.getString("longnumber") + "!%").toArray(), "longnumber");
    }

    /** Every org below the org, all levels, with the org itself first when includeSelf. */
    public static DynamicObjectCollection getAllOrgChildren(long modelId, long orgId, boolean includeSelf) {
        return withSelf(modelId, orgId, includeSelf, getAllOrgChildren(modelId, orgId));
    }

    /** The direct children of the org, with the org itself first when includeSelf. */
    public static DynamicObjectCollection getDirectOrgChildren(long modelId, long orgId, boolean includeSelf) {
        return withSelf(modelId, orgId, includeSelf, getOrgChildren(modelId, orgId));
    }

    private static DynamicObjectCollection withSelf(long modelId, long orgId, boolean includeSelf, DynamicObjectCollection children) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObject self = includeSelf ? getOrg(modelId, orgId) : null;
        if (self != null) {
            result.add(self);
        }
        result.addAll(children);
        return result;
    }

    /** Every position (the org and its shared copies) of the org numbers, each with its parent. */
    public static DynamicObjectCollection getShareOrgList(long modelId, Set<String> orgNumbers) {
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("bcm_entitymembertree", TREE_FIELDS,
                new QFBuilder("model", "=", modelId).and("number", "in", new ArrayList<>(orgNumbers)).toArray(), "longnumber");
    }

    /**
     * The orgs of the list (rows with "id") that their parent does not merge in the period (bcm_mergestructinfo
     * ismerge false for the pair parent!org).
     */
    public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection orgs, long modelId, long scenarioId, long yearId, long periodId) {
        Set<String> noMergePairs = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergestructinfo", "orgpnumber,orgnumber", new QFBuilder("model", "=", modelId)
                .and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("ismerge", "=", Boolean.FALSE).toArray())) {
            noMergePairs.add(row.getString("orgpnumber") + "!" + row.getString("orgnumber"));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject org : orgs) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, org.getLong("id"));
            IDNumberTreeNode parent = node.getParent();
            if (parent != null && noMergePairs.contains(parent.getNumber() + "!" + node.getNumber())) {
                result.add(org);
            }
        }
        return result;
    }

    /** Marks the orgs that their parent does not merge: their name gets the text "(no merge)". */
    public static void dealNoMergeOrgList(DynamicObjectCollection orgs, long modelId, long scenarioId, long yearId, long periodId) {
        String mark = ResManager.loadKDString("（无需合并）", "OrgServiceHelper_0", "fi-bcm-business", new Object[0]);
        for (DynamicObject org : getNoMergeOrgList(orgs, modelId, scenarioId, yearId, periodId)) {
            if (org.getDataEntityType().fields().contains("name")) {
                org.set("name", org.getString("name") + mark);
            }
        }
    }

    /** Removes the orgs that their parent does not merge, with every org below them. */
    public static void delNoMergeOrgListAll(DynamicObjectCollection orgs, long modelId, long scenarioId, long yearId, long periodId) {
        Set<Long> removed = new HashSet<>(16);
        for (DynamicObject org : getNoMergeOrgList(orgs, modelId, scenarioId, yearId, periodId)) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, org.getLong("id"));
            removed.add(node.getId());
            removed.addAll(node.getAllChildrenIds());
        }
        orgs.removeIf(org -> removed.contains(org.getLong("id")));
    }

    /** As delNoMergeOrgListAll, for the orgs below the parent org; the parent itself stays. */
    public static void delNoMergeOrgListAllChildren(DynamicObjectCollection orgs, long modelId, long scenarioId, long yearId, long periodId, long parentId) {
        DynamicObjectCollection children = new DynamicObjectCollection();
        orgs.stream().filter(org -> org.getLong("id") != parentId).forEach(children::add);
        delNoMergeOrgListAll(children, modelId, scenarioId, yearId, periodId);
        orgs.removeIf(org -> org.getLong("id") != parentId && !children.contains(org));
    }
}
