/*
 * Loads one report template from bcm_templateentity by id and wraps it in a TemplateModel, or
 * answers null when no row matches.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * Report templates (bcm_templateentity).
 */
public class TemplateServiceHelper {

    /** The template with this id, null when there is none. */
    public static TemplateModel getTemplateModelById(long templateId) {
        // Selects only id, model and data, the fields loadDynaObj2Model reads; a field read there
        // must be added here.
        DynamicObject template = BusinessDataServiceHelper.loadSingle("bcm_templateentity", "id,model,data",
                new QFilter("id", "=", templateId).toArray());
        if (template == null) {
            return null;
        }
        TemplateModel model = new TemplateModel();
        model.loadDynaObj2Model(template);
        return model;
    }
}
