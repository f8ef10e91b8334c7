package kd.fi.bcm.business.sql.util;

import java.math.BigDecimal;

/**
 * Conversions of values read from data.
 */
public class TypeConversionUtils {

    private TypeConversionUtils() {
    }

    /** The value as a decimal: numbers and numeric texts; null for null, blank or non-numeric values. */
    public static BigDecimal objToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
