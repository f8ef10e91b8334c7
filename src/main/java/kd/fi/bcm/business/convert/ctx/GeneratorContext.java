/*
 * Carries the conversion context plus an optional report template, and finds how the fixed
 * scenario's data is entered by reading its dchangetype from bcm_scenemembertree and matching it
 * against the DChangeTypeEnum constant names.
 */
package kd.fi.bcm.business.convert.ctx;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The context of generating year-to-date or current-period amounts from one another.
 */
public class GeneratorContext extends CvtContext {

    private final TemplateModel template;

    public GeneratorContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScopeParam) {
        // Delegates with a null template, so getTemplate returns null for contexts built this way.
        this(model, cvtCurrency, fixScopeParam, null);
    }

    public GeneratorContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScopeParam, TemplateModel template) {
        super(model, cvtCurrency, fixScopeParam);
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    /**
     * How the scenario's data is entered (its dchangetype: YTD or CurrentPeriods), null for any other.
     */
    public DChangeTypeEnum getScenarioInputChangType() {
        // The scenario must have been added to the fixed scope beforehand, because
        // getFixScopeByDimType gives null otherwise and scene.id is then dereferenced on null.
        SimpleVo scene = getFixScopeParam().getFixScopeByDimType(DimTypesEnum.SCENARIO);
        DynamicObject row = QueryServiceHelper.queryOne("bcm_scenemembertree", "dchangetype",
                new QFilter("id", "=", scene.id).toArray());
        if (row == null) {
            return null;
        }
        // Matches the exact constant name, so a stored value in another letter case or any unknown
        // code falls through to null.
        for (DChangeTypeEnum type : DChangeTypeEnum.values()) {
            if (type.name().equals(row.getString("dchangetype"))) {
                return type;
            }
        }
        return null;
    }
}
