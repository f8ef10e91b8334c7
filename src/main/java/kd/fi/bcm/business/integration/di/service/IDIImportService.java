package kd.fi.bcm.business.integration.di.service;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * An import from a workbook: the failures it met and the rows it took in.
 */
public interface IDIImportService {

    /** Every failure (ImportFailData) met so far. */
    List<Object> getErrorMsgs();

    /** The failures met on one sheet. */
    List<Object> getErrorMsgs(XSSFSheet sheet);

    /** The rows taken in so far. */
    Integer getSuccessCount();
}
