package kd.fi.bcm.spread.common.util;

/**
 * 字符串工具。
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Whether the text holds nothing: null, empty or only blanks.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Whether the two texts are the same; two nulls are the same, a null and a text are not.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
