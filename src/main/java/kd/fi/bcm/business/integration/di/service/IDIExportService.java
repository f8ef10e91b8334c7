package kd.fi.bcm.business.integration.di.service;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An export to a workbook.
 */
public interface IDIExportService {

    /** The empty import template of a model: the header rows of every sheet. */
    XSSFWorkbook exportTemplate(Long modelId);
}
