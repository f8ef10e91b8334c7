package kd.fi.bcm.business.papertemplate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;

/**
 * Helpers of paper templates.
 */
public class PaperTemplateHelper {

    private PaperTemplateHelper() {
    }

    /**
     * The templates among the given ones that are in effect in the year and period (their effective rows, see
     * ConvertDifferenceHandle.isApply); none given, none returned.
     */
    public static Set<Long> queryEffectiveTmpls(long modelId, long yearId, long periodId, Set<Long> templateIds) {
        Set<Long> result = new HashSet<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        List<Long> yearIds = DimensionServiceHelper.getYearIdsByModel(modelId);
        for (DynamicObject template : BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,effective.effectiveyear,effective.effectiveperiod,effective.applytype,effective.yearscope",
                new QFilter[]{new QFilter("id", "in", templateIds)})) {
            if (ConvertDifferenceHandle.isApply(yearId, periodId, template.getDynamicObjectCollection("effective"), yearIds)) {
                result.add(template.getLong("id"));
            }
        }
        return result;
    }
}
