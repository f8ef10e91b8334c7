package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The member ranges a report template applies to (bcm_templaterange: member-tree entity, member, range).
 */
public class TemplateRangeService {

    /** Whether the member lies in the template's ranges of the entity; a template without ranges there takes all. */
    public static boolean isInnerRange(String entity, TemplateModel template, Long memberId) {
        DynamicObjectCollection ranges = QueryServiceHelper.query("bcm_templaterange", "memberid,range",
                new QFilter("template", "=", template.getId()).and("entity", "=", entity).toArray());
        if (ranges.isEmpty()) {
            return true;
        }
        Set<Long> ids = new HashSet<>(16);
        ranges.forEach(r -> new MembRangeItem(entity, r.getLong("memberid"), null, RangeEnum.getRangeByVal(r.getInt("range")), false,
                template.getModelId()).matchItems(c -> ids.add(c.id)));
        return ids.contains(memberId);
    }
}
