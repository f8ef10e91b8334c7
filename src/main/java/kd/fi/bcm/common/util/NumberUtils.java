package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * Checks on numbers written as text.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /** True for a plain decimal number: an optional sign, digits, an optional fraction and exponent ("12", "-3.5", "1E+3"). */
    public static boolean isNumber(String text) {
        return parse(text) != null;
    }

    /** True for a number below zero. */
    public static boolean isNegativeNumber(String text) {
        BigDecimal v = parse(text);
        return v != null && v.signum() < 0;
    }

    private static BigDecimal parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
