package kd.fi.bcm.fel.common;

import java.math.BigDecimal;

/**
 * Number checks of the formula engine.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /** True for a plain decimal number text such as "12", "-3.5" or "1E3"; false for null, blank or other text. */
    public static boolean isNumeric(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
