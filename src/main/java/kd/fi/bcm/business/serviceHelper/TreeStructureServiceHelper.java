package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Positions of members in their trees.
 */
public class TreeStructureServiceHelper {

    private TreeStructureServiceHelper() {
    }

    /**
     * The id of the member an entity member stores its data in: a shared copy's original (copyfrom), otherwise the
     * member itself.
     */
    public static Long getEntityBaseMemberId(long entityId) {
        DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom",
                new QFilter[]{new QFilter("id", "=", entityId)});
        if (member == null || member.getLong("copyfrom") == 0L) {
            return entityId;
        }
        return member.getLong("copyfrom");
    }

    /**
     * The number of the parent of an entity member given by number: of its base (not shared) member when the
     * number names several positions.
     */
    public static String getParentOrgBaseNumber(String modelNum, String orgNumber) {
        kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberByNum(modelNum, orgNumber);
        kd.fi.bcm.common.cache.IDNumberTreeNode base = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNum), getEntityBaseMemberId(org.getId()));
        return base.getParent().getNumber();
    }
}
