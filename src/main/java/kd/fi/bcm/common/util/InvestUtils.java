package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * Number conversions of the equity (invest) sheets.
 */
public class InvestUtils {

    private InvestUtils() {
    }

    /**
     * The value as a BigDecimal: numbers exactly (doubles through their text, so 0.1 stays 0.1),
     * numeric text parsed; null for null, blank or non-numeric values.
     */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The number of digits before the decimal point, at least 1 ("0.25" gives 1, "-1234.5" gives 4). */
    public static int getIntegerDigits(BigDecimal value) {
        BigDecimal v = value.abs().stripTrailingZeros();
        int digits = v.precision() - v.scale();
        return Math.max(digits, 1);
    }
}
