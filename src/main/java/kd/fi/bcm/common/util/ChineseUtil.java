package kd.fi.bcm.common.util;

/**
 * Chinese text checks.
 */
public class ChineseUtil {

    private ChineseUtil() {
    }

    /** True when the text holds at least one CJK unified ideograph (U+4E00 to U+9FA5). */
    public static boolean hasChinese(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fa5') {
                return true;
            }
        }
        return false;
    }
}
