/*
 * Builds XLSX workbooks of member mappings, with one sheet per mapping entry of a bcm_bdmapping
 * record. exportData fills each sheet with rows from bcm_issinglemap, and exportTemplate writes
 * only the headers for every entry of a model's mapping set. Both follow the same steps: load the
 * entries with getDimMaps, build the four-column map with getColHeadMap, draw the two header rows
 * with renderHead, then widen the columns from row 1 with setAutoSizeColumn. getColHeadMap and
 * renderHead share the column layout: keys "0" to "3" are the column indexes, with target number
 * and name first, then source number and name.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.model.MemMapExportColProperty;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PubMemberMapExportImp implements IDIExportService {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(PubMemberMapExportImp.class);

    /**
     * getErrors hands out this same list instance, not a copy.
     */
    protected List<String> errorMsgCollection = new ArrayList<>(16);

    /**
     * Each entry in dimMapIds that is found produces a sheet, in the order of the loaded entry
     * collection rather than the order of the list.
     */
    public XSSFWorkbook exportData(List<Long> dimMapIds) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        DynamicObject dimMappings = getDimMaps(dimMapIds);
        DynamicObjectCollection entryentity = dimMappings.getDynamicObjectCollection("entryentity");
        for (DynamicObject dimMapping : entryentity) {
            // The loaded record can hold more entries than were asked for, so any entry whose id
            // is not in the request gets no sheet.
            if (!dimMapIds.contains(dimMapping.getLong("id"))) {
                continue;
            }
            String sheetName = dimMapping.getString("cusname");
            // POI rejects a sheet name that is already used in the workbook, so two entries with
            // the same cusname make this call throw.
            XSSFSheet sheet = workBook.createSheet(sheetName);
            HashMap<String, MemMapExportColProperty> colProperties = getColHeadMap(dimMapping);
            renderHead(colProperties, sheet);
            setAutoSizeColumn(sheet, 1); // 按第1行表头调整列宽

            Integer dataStartIndex = 2; // 第0、1行为表头
            DynamicObjectCollection mapping = this.getMemberMapData(dimMapping.getLong("id"));
            for (DynamicObject row : mapping) {
                XSSFRow currentRow = sheet.createRow(dataStartIndex++);
                // The map's iteration order does not matter, because each key is parsed into the
                // column index it writes to.
                for (Map.Entry<String, MemMapExportColProperty> colProperty : colProperties.entrySet()) {
                    XSSFCell cell = currentRow.createCell(Integer.parseInt(colProperty.getKey()));
                    cell.setCellType(CellType.STRING);
                    // getNumber holds the field name (for example "srcmembnumber"), so it must
                    // match a field selected in getMemberMapData.
                    cell.setCellValue(row.getString(colProperty.getValue().getNumber()));
                }
            }
        }
        return workBook;
    }

    @Override
    public XSSFWorkbook exportTemplate(Long modelId) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        List<Long> dimMapIds = this.getDimMapsByModel(modelId);
        DynamicObject dimMappings = getDimMaps(dimMapIds);
        DynamicObjectCollection entryentity = dimMappings.getDynamicObjectCollection("entryentity");
        for (DynamicObject dimMapping : entryentity) {
            XSSFSheet sheet = workBook.createSheet(dimMapping.getString("cusname"));
            HashMap<String, MemMapExportColProperty> colProperties = getColHeadMap(dimMapping);
            renderHead(colProperties, sheet);
            setAutoSizeColumn(sheet, 1); // 按第1行表头调整列宽
        }
        return workBook;
    }

    private List<Long> getDimMapsByModel(Long modelId) {
        DynamicObject mappingSet = getMappingSetByModelId(modelId);
        List<Long> ids = new ArrayList<>(16);
        DynamicObjectCollection entryentity = mappingSet.getDynamicObjectCollection("entryentity");
        // Only the entry ids are collected here; getDimMaps then reloads those entries with their
        // names and dimensions.
        entryentity.forEach(e -> ids.add(e.getLong("id")));
        return ids;
    }

    private DynamicObject getMappingSetByModelId(long modelId) {
        QFilter filters = new QFilter("model", "=", modelId);
        return BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
                "entryentity.id", filters.toArray());
    }

    /**
     * Expects colProperties to contain keys "0" to "3", because the merged labels below read cells
     * 0 and 2 of row 0, and those cells exist only if the loop created them.
     */
    protected void renderHead(HashMap<String, MemMapExportColProperty> colProperties, XSSFSheet sheet) {
        XSSFRow headRowMerge = sheet.createRow(0); // 合并的分组表头
        XSSFRow headRow = sheet.createRow(1); // 列名表头
        CellStyle cellStyle = createHeaderCellStyle(sheet.getWorkbook());
        for (Map.Entry<String, MemMapExportColProperty> entry : colProperties.entrySet()) {
            int colIndex = Integer.parseInt(entry.getKey());
            // A styled cell is created in row 0 for every column, not only for columns 0 and 2, so
            // borders and fill cover the whole width of both merged regions.
            XSSFCell mergeCell = headRowMerge.createCell(colIndex);
            mergeCell.setCellStyle(cellStyle);

            XSSFCell cell = headRow.createCell(colIndex);
            cell.setCellStyle(cellStyle);
            cell.setCellValue(entry.getValue().getName());

            // A fresh, empty style is made for each column and set as that column's default, so
            // data cells do not inherit anything from the header style.
            CellStyle cellDataStyle = sheet.getWorkbook().createCellStyle();
            sheet.setDefaultColumnStyle(colIndex, cellDataStyle);
        }
        // Columns 0–1 (target number and name) are merged under one localized group label, and
        // columns 2–3 (source) are merged under another.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
        headRowMerge.getCell(0).setCellValue(
                ResManager.loadKDString("\u76ee\u6807\u7cfb\u7edf", "DIDimMemImpAndExpService2", "fi-bcm-business", new Object[0]));
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 2, 3));
        headRowMerge.getCell(2).setCellValue(
                ResManager.loadKDString("\u6e90\u7cfb\u7edf", "DIDimMemImpAndExpService8", "fi-bcm-business", new Object[0]));
    }

    /**
     * The target columns take their caption from the mapping's dimension name and the source
     * columns from its config name, each put into a localized "%1$s" pattern. The boolean is false
     * for the number columns and true for the name columns.
     */
    protected HashMap<String, MemMapExportColProperty> getColHeadMap(DynamicObject dimMapping) {
        HashMap<String, MemMapExportColProperty> colHeadMap = new HashMap<>(16);
        String tarName = dimMapping.getDynamicObject("dimension").getString("name");
        Long tarDimId = dimMapping.getDynamicObject("dimension").getLong("id");
        String srcName = dimMapping.getDynamicObject("config").getString("name");
        Long srcDimId = dimMapping.getDynamicObject("config").getLong("id");
        colHeadMap.put(Integer.toString(0),
                new MemMapExportColProperty("targmembnumber", String.format(
                        ResManager.loadKDString("%1$s\u6210\u5458\u7f16\u7801", "DIDimMemImpAndExpService11", "fi-bcm-business", new Object[0]),
                        tarName), 1, tarDimId, false));
        colHeadMap.put(Integer.toString(1),
                new MemMapExportColProperty("targmembname", String.format(
                        ResManager.loadKDString("%1$s\u6210\u5458\u540d\u79f0", "DIDimMemImpAndExpService12", "fi-bcm-business", new Object[0]),
                        tarName), 1, tarDimId, true));
        colHeadMap.put(Integer.toString(2),
                new MemMapExportColProperty("srcmembnumber", String.format(
                        ResManager.loadKDString("%1$s\u6210\u5458\u7f16\u7801", "DIDimMemImpAndExpService11", "fi-bcm-business", new Object[0]),
                        srcName), 1, srcDimId, false));
        colHeadMap.put(Integer.toString(3),
                new MemMapExportColProperty("srcmembname", String.format(
                        ResManager.loadKDString("%1$s\u6210\u5458\u540d\u79f0", "DIDimMemImpAndExpService12", "fi-bcm-business", new Object[0]),
                        srcName), 1, srcDimId, true));
        return colHeadMap;
    }

    protected CellStyle createHeaderCellStyle(XSSFWorkbook workBook) {
        CellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headerStyle.setBorderTop(BorderStyle.THIN);
        headerStyle.setBorderRight(BorderStyle.THIN);
        headerStyle.setBorderBottom(BorderStyle.THIN);
        headerStyle.setBorderLeft(BorderStyle.THIN);
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setLocked(true);
        return headerStyle;
    }

    /**
     * Only widens columns: the current width is kept if it is already larger than the estimate
     * from the header text.
     */
    protected void setAutoSizeColumn(XSSFSheet sheet, int headRowIndex) {
        int lastCellNum = sheet.getRow(headRowIndex).getLastCellNum();
        // getLastCellNum is one past the last index, so the final pass finds no cell and the null
        // check skips it.
        for (int i = 0; i <= lastCellNum; i++) {
            int maxColSize = sheet.getColumnWidth(i);
            XSSFCell cell = sheet.getRow(headRowIndex).getCell(i);
            if (cell != null) {
                // Widths are in 1/256 of a character: a header of 10 bytes gives 10*256+512 =
                // 3072, that is 12 characters including two characters of padding. getBytes uses
                // the platform charset, so non-ASCII text counts several bytes per character.
                int colSize = cell.getStringCellValue().getBytes().length * 256 + 512;
                if (colSize > maxColSize) {
                    maxColSize = colSize;
                }
                // 列宽上限
                if (maxColSize > 65280) {
                    maxColSize = 65280;
                }
                sheet.setColumnWidth(i, maxColSize);
            }
        }
    }

    protected DynamicObject getDimMaps(List<Long> dimMapIds) {
        QFilter filters = new QFilter("entryentity.id", "in", dimMapIds);
        // Loads one bcm_bdmapping record whose entry ids match the filter, with only the entry
        // fields the sheets need.
        return BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension",
                filters.toArray());
    }

    protected DynamicObjectCollection getMemberMapData(Long dimMapId) {
        String dataSelectField = "srcmembnumber,srcmembname,targmembname,targmembnumber";
        QFilter qf = new QFilter("pubmappingid", "=", dimMapId);
        // Rows come back sorted by dseq, so the sheet keeps the stored order of the mappings.
        return QueryServiceHelper.query("bcm_issinglemap", dataSelectField, new QFilter[] { qf }, "dseq asc");
    }

    public List<String> getErrors() {
        return errorMsgCollection;
    }
}
