package kd.fi.bcm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Turns ids and other values read from data objects, rows, JSON and parameters into longs.
 * A missing or blank value reads as 0, and 0 is not a valid id.
 */
public class LongUtil {

    private LongUtil() {
    }

    /** The value as a Long: numbers by their long value, a data object by its key, text parsed, null or blank or unparsable text as 0. */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return parse(value.toString());
    }

    private static Long parse(String value) {
        if (value == null) {
            return 0L;
        }
        String s = value.trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(s).longValue();
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public static Long toLong(long value) {
        return value;
    }

    /** True when the value is an id: present and not 0. */
    public static boolean isvalidLong(Object value) {
        return toLong(value) != 0L;
    }

    public static boolean isvalidLong(Long value) {
        return value != null && value != 0L;
    }

    public static boolean isvalidLong(long value) {
        return value != 0L;
    }
}
