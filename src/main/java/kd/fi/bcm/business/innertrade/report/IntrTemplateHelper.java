package kd.fi.bcm.business.innertrade.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Inner-trade report templates (paper templates of the model).
 */
public class IntrTemplateHelper {

    private IntrTemplateHelper() {
    }

    /** The template's id, number, name and merge node (the extension model its merge data is kept in); null when the model has no such template. */
    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        return QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,name,mergenode.id,mergenode.number",
                new QFBuilder("model", "=", modelId).and("id", "=", templateId).toArray());
    }
}
