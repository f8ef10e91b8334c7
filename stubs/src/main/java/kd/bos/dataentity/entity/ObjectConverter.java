// Stands in for the host platform: converts a value to a type, with a default for an empty or unconvertible value.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public class ObjectConverter {

    private ObjectConverter() {
    }

    /** The value as the type: Boolean ("1"/"true"), Long, Integer, BigDecimal or String; the default when null or not convertible. */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (type.isInstance(value)) {
            return (T) value;
        }
        String s = value.toString().trim();
        try {
            if (type == Boolean.class) {
                return (T) Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
            }
            if (type == Long.class) {
                return (T) Long.valueOf(new BigDecimal(s).longValue());
            }
            if (type == Integer.class) {
                return (T) Integer.valueOf(new BigDecimal(s).intValue());
            }
            if (type == BigDecimal.class) {
                return (T) new BigDecimal(s);
            }
            if (type == String.class) {
                return (T) s;
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return defaultValue;
    }
}
