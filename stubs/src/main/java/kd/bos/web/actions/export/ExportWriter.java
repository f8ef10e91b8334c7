// Stands in for the host platform: writes rows of an export into a streaming sheet.
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * One line of an export: each element of the array is one cell, left to right. A cell given as
 * {@code {"value": {...}}} shows the values of that map (one per line; a JSON value as its JSON text); any other
 * element shows as its text.
 */
public class ExportWriter {

    /** The most characters an xlsx cell holds. */
    private static final int MAX_CELL_TEXT = 32767;

    private ExportWriter() {
    }

    public static void writeLine(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, JSONArray cells, int rowIndex) {
        SXSSFRow row = sheet.createRow(rowIndex);
        for (int i = 0; i < cells.size(); i++) {
            SXSSFCell cell = row.createCell(i);
            cell.setCellStyle(styles.getTextStyle());
            String text = text(cells.get(i));
            cell.setCellValue(text.length() > MAX_CELL_TEXT ? text.substring(0, MAX_CELL_TEXT) : text);
        }
    }

    private static String text(Object cell) {
        if (cell == null) {
            return "";
        }
        if (cell instanceof JSONObject && ((JSONObject) cell).containsKey("value")) {
            Object value = ((JSONObject) cell).get("value");
            if (value instanceof Map) {
                List<String> parts = new ArrayList<>();
                for (Object v : ((Map<?, ?>) value).values()) {
                    parts.add(plain(v));
                }
                return String.join("\n", parts);
            }
            return plain(value);
        }
        return plain(cell);
    }

    private static String plain(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof JSONObject || v instanceof JSONArray || v instanceof Map || v instanceof List) {
            return JSON.toJSONString(v);
        }
        return v.toString();
    }
}
