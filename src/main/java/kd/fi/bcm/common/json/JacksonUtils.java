package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;

/**
 * Binds JSON text to Java beans.
 */
public class JacksonUtils {

    private JacksonUtils() {
    }

    /** The bean of the given class written in the text; blank text gives null. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }
}
