package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
}
