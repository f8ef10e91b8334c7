// Stands in for the base layer: reads a model's parameter value and hands it to the caller's conversion.
package kd.epm.epbs.business.paramsetting;

import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The value is the model's entry of the preset parameter (model 0 for a parameter that is not isolated), or the
 * preset's default when the model has none: a JSON object text is handed over as a JSON object, other text as it
 * stands, and no value (or blank text) as null.
 */
public class ParamSettingService {

    private ParamSettingService() {
    }

    /**
     * What the conversion makes of the parameter's stored value (the conversion may repair or reshape old data).
     */
    public static Object queryParamSetting(long modelId, String number, Function<Object, Object> convert) {
        DynamicObject[] presets = BusinessDataServiceHelper.load("epbs_preset_param", null, new QFilter("number", "=", number).toArray());
        if (presets.length == 0) {
            throw new KDBizException("no parameter " + number);
        }
        DynamicObject preset = presets[0];
        long model = preset.getBoolean("isolate") ? modelId : 0L;
        String text = null;
        boolean found = false;
        for (DynamicObject e : preset.getDynamicObjectCollection("entryentity")) {
            if (e.getLong("model") == model) {
                text = e.getString("params");
                found = true;
                break;
            }
        }
        if (!found) {
            text = preset.getString("defaultparams");
        }
        Object value = null;
        if (text != null && !text.trim().isEmpty()) {
            String t = text.trim();
            value = t.startsWith("{") ? JSON.parseObject(t) : t;
        }
        return convert.apply(value);
    }
}
