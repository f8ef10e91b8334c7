package kd.fi.bcm.business.chkcheck.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Amounts shown with thousands separators ("分位"): 1234567.5 as 1,234,567.5. Texts that are not numbers are shown as
 * they are.
 */
public class NumberQuantileValueUtil {

    private NumberQuantileValueUtil() {
    }

    /** The number with separators, its decimals kept as written; other text as it is. */
    public static String change2QuantileValue(String value) {
        BigDecimal v = toNumber(value);
        return v == null ? value : format(v, Math.max(v.scale(), 0));
    }

    /** The number with separators and without trailing zeros: "1200.500" gives "1,200.5". */
    public static String change2QuantileValueNoEndZero(String value) {
        BigDecimal v = toNumber(value);
        if (v == null) {
            return value;
        }
        BigDecimal s = v.stripTrailingZeros();
        return format(s, Math.max(s.scale(), 0));
    }

    /** As {@link #change2QuantileValueNoEndZero}, and "0" for an empty value. */
    public static String change2QuantileValueDefault2Zero(String value) {
        return value == null || value.trim().isEmpty() ? "0" : change2QuantileValueNoEndZero(value);
    }

    private static BigDecimal toNumber(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String format(BigDecimal v, int scale) {
        DecimalFormat f = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        f.setMinimumFractionDigits(scale);
        f.setMaximumFractionDigits(scale);
        return f.format(v);
    }
}
