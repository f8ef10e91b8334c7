// Stands in for the host platform: the cell styles of an exported sheet.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/** The styles one export uses on a workbook: plain text cells, wrapped and top-aligned. */
public class ExportSheetStyle {

    private final CellStyle textStyle;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        textStyle = wb.createCellStyle();
        textStyle.setWrapText(true);
        textStyle.setVerticalAlignment(VerticalAlignment.TOP);
        textStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }
}
