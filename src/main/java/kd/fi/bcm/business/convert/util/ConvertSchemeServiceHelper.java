package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import org.apache.commons.lang3.StringUtils;

/**
 * Conversion plans of a model.
 */
public class ConvertSchemeServiceHelper {

    private ConvertSchemeServiceHelper() {
    }

    /** The base conversion plan of the model for the scenario (0: the model's plan); an empty plan when none is set. */
    public static BaseConvertFormula getBaseConvertFormula(long modelId, long scenarioId) {
        DynamicObject plan = QueryServiceHelper.queryOne("bcm_basecvtformula",
                "exchangerate.id,isautoconvert,convertaudittrial.number",
                new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).toArray());
        if (plan == null) {
            return new BaseConvertFormula(0L, false, null);
        }
        String auditTrail = plan.getString("convertaudittrial.number");
        return new BaseConvertFormula(plan.getLong("exchangerate.id"), plan.getBoolean("isautoconvert"),
                StringUtils.isEmpty(auditTrail) ? null : auditTrail);
    }
}
