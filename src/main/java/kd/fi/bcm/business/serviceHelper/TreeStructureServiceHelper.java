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
}
