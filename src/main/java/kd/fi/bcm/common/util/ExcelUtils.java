package kd.fi.bcm.common.util;

/**
 * Converts between Excel cell names ("A1", "AB12") and 0-based column/row indexes. Column A and
 * row 1 are index 0.
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /** The cell name of 0-based column {@code x} and row {@code y}: (0, 0) is "A1", (27, 9) is "AB10". */
    public static String xy2Pos(int x, int y) {
        return col2Letters(x) + (y + 1);
    }

    public static String xy2Pos(Integer x, Integer y) {
        return xy2Pos(x.intValue(), y.intValue());
    }

    /** The column and row of a cell name; "$" signs are ignored. */
    public static Point pos2Point(String pos) {
        return new Point(pos2X(pos), pos2Y(pos));
    }

    /** The 0-based column of a cell name: "A1" gives 0, "AB10" gives 27. */
    public static int pos2X(String pos) {
        String p = clean(pos);
        int i = 0;
        int col = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            col = col * 26 + (Character.toUpperCase(p.charAt(i)) - 'A' + 1);
            i++;
        }
        if (i == 0) {
            throw new IllegalArgumentException("not a cell position: " + pos);
        }
        return col - 1;
    }

    /** The 0-based row of a cell name: "A1" gives 0, "AB10" gives 9. */
    public static int pos2Y(String pos) {
        String p = clean(pos);
        int i = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            i++;
        }
        if (i == p.length()) {
            throw new IllegalArgumentException("not a cell position: " + pos);
        }
        return Integer.parseInt(p.substring(i)) - 1;
    }

    private static String clean(String pos) {
        if (pos == null) {
            throw new IllegalArgumentException("not a cell position: null");
        }
        return pos.replace("$", "").trim();
    }

    private static String col2Letters(int x) {
        if (x < 0) {
            throw new IllegalArgumentException("negative column: " + x);
        }
        StringBuilder sb = new StringBuilder();
        int n = x + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.append((char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.reverse().toString();
    }
}
