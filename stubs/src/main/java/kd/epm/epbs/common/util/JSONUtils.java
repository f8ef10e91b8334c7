// Stands in for the base layer: JSON text of objects.
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;

/**
 * Writes objects (maps, lists, beans) as JSON text.
 */
public class JSONUtils {

    private JSONUtils() {
    }

    /** The JSON text of the object; null stays null. */
    public static String toString(Object value) {
        return value == null ? null : JSON.toJSONString(value);
    }
}
