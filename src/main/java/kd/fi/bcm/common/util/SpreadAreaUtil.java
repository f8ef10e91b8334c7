package kd.fi.bcm.common.util;

/**
 * Checks on cell ranges of a spread sheet, written as "A1:C5" (a single cell may be written "B2").
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    /** True when every cell of {@code range} lies inside {@code area}. */
    public static boolean isInArea(String range, String area) {
        if (range == null || area == null || range.trim().isEmpty() || area.trim().isEmpty()) {
            return false;
        }
        int[] r = bounds(range);
        int[] a = bounds(area);
        return r[0] >= a[0] && r[1] >= a[1] && r[2] <= a[2] && r[3] <= a[3];
    }

    /** minX, minY, maxX, maxY of a range. */
    private static int[] bounds(String range) {
        String[] parts = range.split(":");
        String start = parts[0];
        String end = parts.length > 1 ? parts[1] : parts[0];
        int x1 = ExcelUtils.pos2X(start);
        int y1 = ExcelUtils.pos2Y(start);
        int x2 = ExcelUtils.pos2X(end);
        int y2 = ExcelUtils.pos2Y(end);
        return new int[]{Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
    }
}
