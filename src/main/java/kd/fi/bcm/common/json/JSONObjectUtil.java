package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON object parsing that keeps the order of the keys as written.
 */
public class JSONObjectUtil {

    private JSONObjectUtil() {
    }

    /** The object written in the text, keys in their written order; blank text gives an empty object. */
    public static JSONObject parseObjectOrder(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new JSONObject(true);
        }
        JSONObject o = JSON.parseObject(json, Feature.OrderedField);
        return o == null ? new JSONObject(true) : o;
    }
}
