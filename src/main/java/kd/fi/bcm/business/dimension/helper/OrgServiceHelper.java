package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
