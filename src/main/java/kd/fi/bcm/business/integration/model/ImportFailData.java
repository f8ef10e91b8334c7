package kd.fi.bcm.business.integration.model;

import java.io.Serializable;

/**
 * A failure met by an import: the sheet, the row (1-based, as the sheet shows it) and the message.
 */
public class ImportFailData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetName;
    private final Integer rowNum;
    private final String msg;

    public ImportFailData(String sheetName, Integer rowNum, String msg) {
        this.sheetName = sheetName;
        this.rowNum = rowNum;
        this.msg = msg;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRowNum() {
        return rowNum;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return sheetName + "[" + rowNum + "]: " + msg;
    }
}
