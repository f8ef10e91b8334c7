package kd.fi.bcm.business.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Which organizations a report template is given out to for preparation ({@code bcm_templatedisorg}: one row
 * per template and organization).
 */
public class TemplateDistributionOrgUtil {

    private static final String ENTITY = "bcm_templatedisorg";

    private TemplateDistributionOrgUtil() {
    }

    /** Template id -> ids of the organizations it is given out to, for the templates asked (those with none are absent). */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(long modelId, Collection<Long> templateIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("template", "in", templateIds);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "template,entity", qf.toArray())) {
            result.computeIfAbsent(row.getLong("template"), k -> new HashSet<>(16)).add(row.getLong("entity"));
        }
        return result;
    }

    /** Ids of the templates given out to the organization. */
    public static Set<Long> getDisTemplateByOrg(long modelId, long orgId) {
        Set<Long> result = new HashSet<>(16);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("entity", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "template", qf.toArray())) {
            result.add(row.getLong("template"));
        }
        return result;
    }
}
