/*
 * Turns StatusCodeEnum into a code-to-color map, kept in the enum's declaration order, and reads a
 * color from such a map.
 */
package kd.fi.bcm.business.bizstatus.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;

/**
 * Colors of the business statuses.
 */
public class BizStatusUtil {

    private BizStatusUtil() {
    }

    /** Status code -> the color its cells are shown in. */
    public static Map<Integer, String> getStatusAndColorInfo() {
        Map<Integer, String> colors = new LinkedHashMap<>();
        for (StatusCodeEnum e : StatusCodeEnum.values()) {
            // The codes 1 to 23 are distinct, so no constant overwrites another.
            colors.put(e.getCode(), e.getColor());
        }
        return colors;
    }

    /**
     * Null when the map has no entry for the code.
     */
    public static String getColorByStatusCode(Map<Integer, String> statusAndColorInfo, int statusCode) {
        return statusAndColorInfo.get(statusCode);
    }
}
