// Stands in for the base layer: reads and writes a model's parameters (epbs_preset_param and its values).
package kd.epm.epbs.business.paramsetting;

import java.util.Date;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A parameter's value is the text of the entry row of the model (model 0 for a parameter that is not isolated), or the
 * preset's default when the model has none: a single value ("1", "true", "20") or a JSON object.
 */
public class ParamSettingServiceHelper {

    private ParamSettingServiceHelper() {
    }

    private static DynamicObject preset(String number) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("epbs_preset_param", null, new QFilter("number", "=", number).toArray());
        if (rows.length == 0) {
            throw new KDBizException("no parameter " + number);
        }
        return rows[0];
    }

    private static DynamicObject entry(DynamicObject preset, long modelId) {
        long model = preset.getBoolean("isolate") ? modelId : 0L;
        for (DynamicObject e : preset.getDynamicObjectCollection("entryentity")) {
            if (e.getLong("model") == model) {
                return e;
            }
        }
        return null;
    }

    private static String value(long modelId, String number) {
        DynamicObject preset = preset(number);
        DynamicObject e = entry(preset, modelId);
        String v = e == null ? preset.getString("defaultparams") : e.getString("params");
        return v == null ? "" : v.trim();
    }

    public static boolean getBoolean(long modelId, String number) {
        String v = value(modelId, number);
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    public static long getInt(long modelId, String number) {
        String v = value(modelId, number);
        return v.isEmpty() ? 0L : Long.parseLong(v);
    }

    public static JSONObject getJSON(long modelId, String number) {
        String v = value(modelId, number);
        return v.isEmpty() ? new JSONObject() : JSON.parseObject(v);
    }

    public static Object getJsonChildKey(long modelId, String number, String key) {
        return getJSON(modelId, number).get(key);
    }

    public static boolean getBooleanWithChild(long modelId, String number, String key) {
        Object v = getJsonChildKey(modelId, number, key);
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    /** Writes the value the function makes of the current one (a JSON object, or the text of a single value). */
    public static void save(long modelId, String number, Function<Object, Object> change) {
        DynamicObject preset = preset(number);
        DynamicObject e = entry(preset, modelId);
        String old = e == null ? preset.getString("defaultparams") : e.getString("params");
        Object current = old != null && old.trim().startsWith("{") ? JSON.parseObject(old) : old;
        Object next = change.apply(current);
        if (e == null) {
            DynamicObjectCollection entries = preset.getDynamicObjectCollection("entryentity");
            e = entries.addNew();
            e.set("model", preset.getBoolean("isolate") ? modelId : 0L);
        }
        e.set("params", next instanceof JSONObject ? ((JSONObject) next).toJSONString() : String.valueOf(next));
        e.set("modifier", RequestContext.get().getCurrUserId());
        e.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{preset});
    }
}
