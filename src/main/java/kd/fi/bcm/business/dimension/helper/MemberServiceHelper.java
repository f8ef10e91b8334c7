package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member lookups on the member-tree entities.
 */
public class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /** The first member of the tree entity matching the filter, with the fields asked; null when none. */
    public static DynamicObject getBaseMember(String memberTreeEntity, String fields, QFilter filter) {
        return QueryServiceHelper.queryOne(memberTreeEntity, fields, new QFilter[]{filter});
    }
}
