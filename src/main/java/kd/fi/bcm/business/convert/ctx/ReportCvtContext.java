package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * The context of a conversion run from a report template.
 */
public class ReportCvtContext extends CvtContext {

    private final TemplateModel template;

    public ReportCvtContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScopeParam, TemplateModel template) {
        super(model, cvtCurrency, fixScopeParam);
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }
}
