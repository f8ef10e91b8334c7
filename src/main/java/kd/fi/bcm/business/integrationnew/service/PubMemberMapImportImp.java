/*
 * Imports public member-mapping rows from an Excel workbook held in the attachment file service,
 * one sheet per mapping entry, matched by the entry's custom name. For each sheet,
 * getImportHeadProperties checks the two header rows against the columns that
 * getColHeadNamePropertyMap expects, and only a sheet with no recorded errors has its data rows
 * read. Each data row becomes a bcm_issinglemap object and passes row-level, duplicate,
 * target-member and source-member checks before saveMembMap writes the survivors with new sequence
 * numbers and clearMapJson blanks the mapping's stored JSON. Errors collect in errorMsgCollection
 * as ImportFailData with 1-based row numbers, and that same list decides whether a sheet or a row
 * goes on.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.business.integration.model.MemMapExportColProperty;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Keeps state in instance fields that are never reset, so successCount and errorMsgCollection grow
 * with each importData call on the same object.
 */
public  class  PubMemberMapImportImp implements IDIImportService {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(PubMemberMapImportImp.class);

    /**
     * Running total of rows saved, summed over every sheet that reached saveMembMap;
     * getSuccessCount returns it.
     */
    protected Integer successCount = 0;

    /**
     * 导入日志
     */
    protected List<Object> errorMsgCollection = new ArrayList<>(16);

    private static final String ALL = "*";

    /**
     * An empty id list returns before any file is opened and records nothing. Sheets are handled
     * in workbook order, and each sheet that has valid rows is saved before the next sheet is
     * read.
     */
    public void importData(String excelUrl, List<Long> dimMapIds, boolean deleteBeforeSave, Long modelId) {
        if (dimMapIds.size() == 0) {
            return;
        }

        // Only mapping entries whose id was requested come back, so a sheet named after any other
        // entry is reported as not found.
        List<DynamicObject> dimMappings = getDimMaps(dimMapIds);

        if (CollectionUtil.isEmpty(dimMappings)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先维护公共映射。", "DIMemberMapImportImp10", "fi-bcm-business"));
        }
        // The model number scopes the target-member lookups in checkTarDataMap.
        String modelNumber = MemberReader.findModelNumberById(modelId);

        FileService service = FileServiceFactory.getAttachmentFileService();
        // Try-with-resources closes both the stream and the workbook, also when processing a sheet
        // throws.
        try(InputStream inputStream = service.getInputStream(excelUrl);
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream)){

            DynamicObject dimMap;
            for (int i=0; i < xssfWorkbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = xssfWorkbook.getSheetAt(i);
                String mapName = sheet.getSheetName();
                // Sheet names must equal cusname exactly; row number 0 marks a sheet-level error.
                dimMap = getMappingObj(dimMappings, mapName);
                if (dimMap == null){
                    addErrorMsg(mapName, 0, ResManager.loadKDString("公共映射信息未找到。", "PUBDimMemImpAndExpService_0", "fi-bcm-business"));
                    continue;
                }
                // 检查导入模板
                Pair<Map<String, MemMapExportColProperty>, Map<String, String>> colIndexPropertiesPair = getImportHeadProperties(sheet, dimMap);
                // p1 maps a column index, held as a decimal string, to the property expected in
                // that column. p2 holds the dimension numbers under "tar" and "src". p2 is null
                // when the group headers are missing, but that case also records an error, so the
                // data loop below is skipped and p2 is never read.
                Map<String, MemMapExportColProperty> colIndexPropertiesMap = colIndexPropertiesPair.p1;
                // 如果结构没有错误, 从指定行开始读取数据
                if (getErrorMsgs(sheet).size() <= 0) {
                    Map<String, DynamicObject> checkedDataMap = new LinkedHashMap<>(16);
                    Map<String, Integer> rowDataKeyRowIndexMap = new HashMap<>(16);
                    int maxRow = sheet.getLastRowNum();
                    // Row indexes 0 and 1 are the group and column headers, so data starts at
                    // index 2, which users see as row 3; getLastRowNum is the last index, hence
                    // the <=.
                    for (int rowIndex = 2; rowIndex <= maxRow; rowIndex++) {
                        XSSFRow row = sheet.getRow(rowIndex);
                        // 空行直接跳过
                        if (isEmptyRow(row)){
                            continue;
                        }
                        // Every row gets a new object tied to the mapping id, with the current
                        // user and time as creator and create time.
                        DynamicObject singlemap = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
                        singlemap.set("pubmappingid", dimMap.getLong("id"));
                        singlemap.set("creator", RequestContext.get().getUserId());
                        singlemap.set("createtime", new Date());
                        // The row key joins the length-prefixed target and source codes in the
                        // iteration order of the column map.
                        StringBuilder sb = new StringBuilder(16);
                        String srcmembnumber = "";
                        Long srcDimId = 0L;
                        for (Map.Entry<String, MemMapExportColProperty> colPair : colIndexPropertiesMap.entrySet()) {
                            // Keys were stored as strings of the column index, so they are parsed
                            // back to fetch the cell.
                            Integer colIndex = Integer.parseInt(colPair.getKey());
                            XSSFCell cell = row.getCell(colIndex);
                            if (cell != null) {
                                // Forcing the string type lets a numeric code such as 1001 be read
                                // as text, since getStringCellValue throws on a numeric cell.
                                cell.setCellType(CellType.STRING);
                            }
                            // 目标
                            if (colPair.getValue().getFieldType() == 1) {
                                // 成员编码列
                                if (!colPair.getValue().isNameCol()) {
                                    // A blank code records an error and skips only this column.
                                    // The row itself is dropped later, when getErrorMsgs(sheet,
                                    // row) finds the message, because both sides use rowIndex + 1.
                                    if (null == cell || StringUtils.isEmpty(cell.getStringCellValue())) {
                                        addErrorMsg(mapName, rowIndex + 1,
                                                String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"),
                                                        colPair.getValue().getName()));
                                        continue;
                                    }
                                    // The length prefix keeps keys distinct: codes "AB" and "C"
                                    // give "2:AB1:C", while "A" and "BC" give "1:A2:BC".
                                    sb.append(cell.getStringCellValue().length()).append(':').append(cell.getStringCellValue());
                                }
                                // Name columns are copied without any check; a missing cell is
                                // stored as an empty string.
                                singlemap.set(colPair.getValue().getNumber(), cell == null ? "" : cell.getStringCellValue());
                            } else if (colPair.getValue().getFieldType() == 2) {
                                // 源
                                // 成员编码列
                                if (!colPair.getValue().isNameCol()) {
                                    // Same rule as the target code column: a blank source code
                                    // records an error and leaves the field unset.
                                    if (null == cell || StringUtils.isEmpty(cell.getStringCellValue())) {
                                        addErrorMsg(mapName, rowIndex + 1,
                                                String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"),
                                                        colPair.getValue().getName()));
                                        continue;
                                    }
                                    // Only the source code column sets these, so they stay "" and
                                    // 0 when that column is blank; such a row is rejected anyway.
                                    srcmembnumber = cell.getStringCellValue();
                                    sb.append(srcmembnumber.length()).append(':').append(srcmembnumber);
                                    srcDimId = colPair.getValue().getDimId();
                                }
                                singlemap.set(colPair.getValue().getNumber(), cell == null ? "" : cell.getStringCellValue());
                            }
                        }
                        // Every imported row gets scope "1" and one entry line with seq 0 that
                        // repeats the source dimension id and the source code.
                        singlemap.set("scope", "1");
                        DynamicObjectCollection issinglemapentry = singlemap.getDynamicObjectCollection("issinglemapentry");
                        DynamicObject singleEntry = issinglemapentry.addNew();
                        singleEntry.set("srcdim", srcDimId);
                        singleEntry.set("srcmemnumber", srcmembnumber);
                        singleEntry.set("seq", 0);
                        // A row that picked up a message for its own row number is left out of
                        // checkedDataMap here.
                        if (getErrorMsgs(sheet, row).size() <= 0) {
                            String key  =  sb.toString();
                            // 判断行数据与排序规则产生得行数据
                            if (rowDataKeyRowIndexMap.containsKey(key)) {
                                addErrorMsg(mapName, rowIndex + 1,
                                        String.format(ResManager.loadKDString("与第%1$s行重复。", "DIDimMemImpAndExpService7", "fi-bcm-business"),
                                                (rowDataKeyRowIndexMap.get(key) + 1)));
                                continue;
                            }
                            // 通过校验, 存入待导入集合, 按行索引作为key
                            rowDataKeyRowIndexMap.put(key, rowIndex);
                            checkedDataMap.put(String.valueOf(rowIndex), singlemap);
                        }
                    }
                    // The target check runs first and writes targmembid. Both checks return a
                    // LinkedHashMap, so the saved order follows the sheet.
                    checkedDataMap = checkTarDataMap(checkedDataMap, mapName, colIndexPropertiesPair.p2.get("tar"), modelNumber);
                    checkedDataMap = checkSrcDataMap(checkedDataMap, mapName, colIndexPropertiesPair.p2.get("src"));
                    // If no row survives, nothing is saved, so with deleteBeforeSave the existing
                    // rows are not deleted either.
                    if (checkedDataMap.size() > 0) {
                        saveMembMap(checkedDataMap, dimMap, mapName, deleteBeforeSave);
                        // 清空内部JSON
                        clearMapJson(dimMap.getLong("id"));
                        successCount += checkedDataMap.size();
                    }
                }
            }
        }  catch (IOException e) {
            logger.error("写入文件失败", e);
            throw new KDBizException(
                    ResManager.loadKDString("Excel打开失败。", "DIMemberMapImportImp2", "fi-bcm-business"));
        }
        catch (Exception e) {
            logger.error("导入失败", e);
            throw new KDBizException(
                    ResManager.loadKDString("导入失败,请检查模板格式。", "DIMemberMapImportImp3", "fi-bcm-business"));
        }
    }


    /**
     * Checks all source codes with a single query on the entity named by src, the config number,
     * and keeps the rows whose code came back. Order follows checkedDataMap because resMap is a
     * LinkedHashMap; rejected rows get an error at their 1-based row number.
     */
    private Map<String, DynamicObject> checkSrcDataMap(Map<String, DynamicObject> checkedDataMap, String sheetName, String src) {
        Map<String, DynamicObject> resMap = new LinkedHashMap<>(16);
        List<String> numbers = checkedDataMap.values().stream().map(e -> e.getString("srcmembnumber")).collect(Collectors.toList());
        DynamicObjectCollection dyns = QueryServiceHelper.query(src, "number", new QFilter[]{new QFilter("number", "in", numbers)});
        // A set makes each per-row membership test a hash lookup rather than a scan of the query
        // result.
        Set<String> numberSet = dyns.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        for (Map.Entry<String, DynamicObject> entry : checkedDataMap.entrySet()) {
            String srcmembnumber = entry.getValue().getString("srcmembnumber");
            if (numberSet.contains(srcmembnumber)) {
                resMap.put(entry.getKey(), entry.getValue());
                continue;
            }
            addErrorMsg(sheetName, Integer.parseInt(entry.getKey()) + 1, String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"), srcmembnumber));
        }
        return resMap;
    }

    /**
     * Looks up each target code one at a time under dimension tar of the model. A hit writes the
     * member id into targmembid, which saveMembMap then persists; a miss records an error and
     * drops the row.
     */
    private Map<String, DynamicObject> checkTarDataMap(Map<String, DynamicObject> checkedDataMap, String sheetName, String tar, String modelNumber) {
        Map<String, DynamicObject> resMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, DynamicObject> entry : checkedDataMap.entrySet()) {
            String targmembnumber = entry.getValue().getString("targmembnumber");
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, tar, targmembnumber);
            // A miss is signalled by the NotFoundTreeNode sentinel, so the check compares with it
            // rather than with null.
            if (IDNumberTreeNode.NotFoundTreeNode.equals(member)){
                addErrorMsg(sheetName, Integer.parseInt(entry.getKey()) + 1, String.format(ResManager.loadKDString("无效的成员“%1$s”。", "PUBDimMemImpAndExpService_1", "fi-bcm-business"), targmembnumber));
                continue;
            }
            entry.getValue().set("targmembid", member.getBaseTreeNode().getId());
            resMap.put(entry.getKey(), entry.getValue());
        }
        return resMap;
    }

    /**
     * Linear search; if two entries share a cusname, the first in list order wins, and null means
     * no entry matched.
     */
    private DynamicObject getMappingObj(List<DynamicObject> dimMappings, String mapName) {
        for (DynamicObject obj : dimMappings) {
            if (mapName.equals(obj.getString("cusname"))){
                return obj;
            }
        }
        return null;
    }

    @Override
    public List<Object> getErrorMsgs() {
        return errorMsgCollection;
    }

    @Override
    public List<Object> getErrorMsgs(XSSFSheet sheet) {
        // addErrorMsg adds only ImportFailData, and this cast relies on that.
        return errorMsgCollection.stream().filter(x -> ((ImportFailData)x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }

    protected List<Object> getErrorMsgs(XSSFSheet sheet, XSSFRow row) {
        // getRowNum is 0-based while stored numbers are 1-based, hence the + 1.
        return errorMsgCollection.stream()
                .filter(x -> ((ImportFailData)x).getRowNum() == (row.getRowNum() + 1) && ((ImportFailData)x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }

    protected List<Object> getErrorMsgs(String sheetName, int rowIndex) {
        // Same rule as the row overload, for callers that hold only a sheet name and a 0-based
        // index.
        return errorMsgCollection.stream()
                .filter(x -> ((ImportFailData)x).getRowNum() == (rowIndex + 1) && ((ImportFailData)x).getSheetName().equals(sheetName)).collect(Collectors.toList());
    }

    @Override
    public Integer getSuccessCount() {
        return  successCount;
    }

    /**
     * A row is empty when it is null, or when every cell up to getLastCellNum renders as an empty
     * string through toString, so a row of blank formatted cells counts as empty. For a row with
     * no cells getLastCellNum is -1 and the loop does not run.
     */
    protected boolean isEmptyRow(XSSFRow row){
        if(null == row){
            return true;
        }
        boolean isEmpty = true;
        int maxCol = row.getLastCellNum();
        for (int i = 0; i < maxCol; i++){
            if(null != row.getCell(i) && StringUtils.isNotEmpty(row.getCell(i).toString())){
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * 删除原有的明细数据并写入新的数据
     *
     * @param checkedDataMap,待保存的对照字典明细
     * @param dimMap 对照字典维度
     * @param deleteBeforeSave 是否在保存前删除已经存在的映射明细
     */
    protected int saveMembMap(Map<String, DynamicObject> checkedDataMap, DynamicObject dimMap, String sheetName, boolean deleteBeforeSave) {
        // 每行
        // 目标成员，源成员，排序号，作用范围
        // 保存前,先删除之前的明细
        List<DynamicObject> needSaveDatas = new ArrayList<>();
        // Deletion removes every stored row of the mapping, not only matching ones, so the sheet's
        // rows replace the whole mapping.
        if (deleteBeforeSave) {
            deleteMembMapByDimMapId(dimMap.getLong("id"));
        }
        needSaveDatas = checkedDataMap.values().stream().collect(Collectors.toList());

        // Runs after any delete, so numbering continues from the rows that remain.
        fillDimMappingSeq(dimMap.getLong("id"), needSaveDatas);
        Object[] result = SaveServiceHelper.save(
                EntityMetadataCache.getDataEntityType("bcm_issinglemap"), needSaveDatas.toArray());
        // Returns how many objects the save reported; importData does not use this and adds
        // checkedDataMap.size() instead.
        return result.length;
    }

    /**
     * Gives rows still at dseq 0 consecutive numbers after the stored maximum in list order, which
     * is sheet order: with a maximum of 5, three new rows get 6, 7 and 8.
     */
    private void fillDimMappingSeq(Long dimMapId, List<DynamicObject> needSaveDatas) {
        Integer maxSeq = getMemberMappingMaxSeq(dimMapId);
        for (DynamicObject obj : needSaveDatas){
            int dseq = obj.getInt("dseq");
            if (dseq == 0){
                maxSeq += 1;
                obj.set("dseq", maxSeq);
            }
        }
    }

    private Integer getMemberMappingMaxSeq(Long dimMapId) {
        String dataSelectField = "max(dseq)";
        QFilter qf = new QFilter("pubmappingid", "=", dimMapId);
        // The aggregate query returns one row whose column is read back under the literal alias
        // "max(dseq)".
        DynamicObject object = QueryServiceHelper.queryOne("bcm_issinglemap", dataSelectField, qf.toArray());
        return object.getInt("max(dseq)");
    }


    /**
     * 删除原有的明细数据
     */
    protected void deleteMembMapByDimMapId(long dimMappingId) {
        // Deletes by mapping id alone, so all rows of the mapping go, whatever their source or
        // target.
        QFilter qf = new QFilter("pubmappingid", "=", dimMappingId);
        DeleteServiceHelper.delete("bcm_issinglemap", qf.toArray());
    }


    /**
     * 读取存在的明细数据
     *
     * @param dimMappingId 维度对照ID
     */
    protected DynamicObject[] getMemberMapping(Long dimMappingId) {
        // Loads the mapping's stored rows in ascending dseq order, with only the listed fields
        // filled.
        String dataSelectField = "id,dseq,srcmembname,srcmembnumber,targmembname,targmembnumber";
        QFilter qf = new QFilter("pubmappingid", "=", dimMappingId);
        return BusinessDataServiceHelper.load("bcm_issinglemap", dataSelectField,
                new QFilter[] {qf}, "dseq asc");
    }


    /**
     * 获取表头列对应的字段名称
     *
     * @param sheet 表格
     * @param dimMapping 维度对照
     * @return 表头列对应的成员属性
     */
    private Pair<Map<String, MemMapExportColProperty>,Map<String, String>> getImportHeadProperties(XSSFSheet sheet, DynamicObject dimMapping) {
        // Keyed by column index as a decimal string, which importData parses back.
        Map<String, MemMapExportColProperty> colIndexPropertiesMap = new HashMap<>(16);
        // 0行为表分组信息，1行为列头信息
        XSSFRow groupRow = sheet.getRow(0);
        XSSFRow headRow = sheet.getRow(1);
        // getPhysicalNumberOfCells counts the cells that exist in the head row, and that count
        // bounds the scan of both header rows.
        int maxColNum = headRow.getPhysicalNumberOfCells();
        // 导入模板, 列头可能存在名词相同, 要考虑所有列头, 可能存在合并列头名称, 因此存储两个
        Map<String, List<Integer>> headNameIndexMap = new HashMap<>(16);
        // 分组头
        Map<String, List<Integer>> groupNameIndexMap = new HashMap<>(16);
        for (int colIndex = 0; colIndex < maxColNum; colIndex ++) {
            XSSFCell groupCell = groupRow.getCell(colIndex);
            // A column inside a merged range reads its text from the top-left cell, where the
            // merged value lives; a column with no cell object at all is not recorded.
            CellRangeAddress mergeGroupCellAddress = getMergeRange(sheet, groupCell);
            if (null != mergeGroupCellAddress) {
                groupCell = sheet.getRow(mergeGroupCellAddress.getFirstRow()).getCell(mergeGroupCellAddress.getFirstColumn());
            }
            if (null != groupCell) {
                // Each group name collects every column index it covers: "目标系统" merged over the
                // first two columns yields [0, 1].
                if (groupNameIndexMap.containsKey(groupCell.getStringCellValue())) {
                    groupNameIndexMap.get(groupCell.getStringCellValue()).add(colIndex);
                } else {
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(colIndex);
                    groupNameIndexMap.put(groupCell.getStringCellValue(), indexs);
                }
            }
            XSSFCell headCell = headRow.getCell(colIndex);
            CellRangeAddress mergeHeadCellAddress = getMergeRange(sheet, headCell);
            if (null != mergeHeadCellAddress) {
                headCell = sheet.getRow(mergeHeadCellAddress.getFirstRow()).getCell(mergeHeadCellAddress.getFirstColumn());
            }

            if (null != headCell) {
                // Header names can repeat, so each name keeps all its indexes and the group
                // intersection below picks the right one.
                if (headNameIndexMap.containsKey(headCell.getStringCellValue())) {
                    headNameIndexMap.get(headCell.getStringCellValue()).add(colIndex);
                } else {
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(colIndex);
                    headNameIndexMap.put(headCell.getStringCellValue(), indexs);
                }
            }
        }
        // Group labels come through ResManager, so they must match the text the export wrote in
        // the current language.
        List<Integer> tarCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("目标系统", "DIDimMemImpAndExpService2", "fi-bcm-business"));
        List<Integer> srcCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("源系统", "DIDimMemImpAndExpService8", "fi-bcm-business"));
        // Without both groups no column can be placed; the row-1 error stops the data loop for
        // this sheet.
        if (null == tarCellIndexs || null == srcCellIndexs) {
            // 代表模板格式错了
            this.addErrorMsg(sheet.getSheetName(), 1,
                    ResManager.loadKDString("模板格式错误", "DIMemberMapImportImp1", "fi-bcm-business"));
            return Pair.onePair(colIndexPropertiesMap, null);
        }
        Pair<List<MemMapExportColProperty>, Map<String, String>> headPropertiesPair = getColHeadNamePropertyMap(dimMapping);
        List<MemMapExportColProperty> headProperties = headPropertiesPair.p1;
        // 根据字段名称匹配列索引
        for (MemMapExportColProperty colProperty : headProperties) {
            // Column-header errors use row number 2, the header row seen by users.
            if (!headNameIndexMap.containsKey(colProperty.getName())) {
                addErrorMsg(sheet.getSheetName(), 2,
                        String.format(ResManager.loadKDString("模板缺失列头“%1$s”。", "DIDimMemImpAndExpService3", "fi-bcm-business"),
                                colProperty.getName()));
                continue;
            }
            List<Integer> indexs = headNameIndexMap.get(colProperty.getName());
            if (colProperty.getFieldType() == 1) {
                // 如果是目标成员，则取索引的目标indexs
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, tarCellIndexs);
                if (intersectIndex.size() == 0) {
                    addErrorMsg(sheet.getSheetName(), 2,
                            String.format(ResManager.loadKDString("模板“目标系统”中缺失列头“%1$s”。", "DIDimMemImpAndExpService4", "fi-bcm-business"),
                                    colProperty.getName()));
                    continue;
                }
                // Only the first index of the intersection is used.
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString(), colProperty);
            } else if (colProperty.getFieldType() == 2) {
                // 如果是源成员，则取索引的源indexs
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, srcCellIndexs);
                if (intersectIndex.size() == 0) {
                    addErrorMsg(sheet.getSheetName(), 2,
                            String.format(ResManager.loadKDString("模板“源系统”中缺失列头“%1$s”。", "DIDimMemImpAndExpService5", "fi-bcm-business"),
                                    colProperty.getName()));
                    continue;
                }
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString(), colProperty);
            }
        }
        return  Pair.onePair(colIndexPropertiesMap, headPropertiesPair.p2);
    }


    /**
     * 获取维度对照的唯一键
     *
     * @param dimMemberMapRow 维度对照
     * @return 维度对照键
     */
    protected String getMemberMapRowKey(DynamicObject dimMemberMapRow) {
        // Joins the two codes with a semicolon, so "A01" and "B" give "A01;B".
        String targmembnumber = dimMemberMapRow.getString("targmembnumber");
        String srcmembnumber = dimMemberMapRow.getString("srcmembnumber");
        return  targmembnumber + ";" + srcmembnumber;
    }


    /**
     * 生成列头名称与属性对应的关系
     *
     * @param dimMapping 维度对照
     * @return 列头名称与属性对应的关系
     */
    protected Pair<List<MemMapExportColProperty>, Map<String, String>> getColHeadNamePropertyMap(DynamicObject dimMapping) {
        // Builds the four expected columns, target code and name then source code and name, titled
        // from each dimension's name. fieldType 1 marks target and 2 marks source, and the boolean
        // marks the name column that importData copies without checks.
        List<MemMapExportColProperty> colHeadList = new ArrayList<>(16);
        Map<String,String> dimenMap = new HashMap<>(16);
        DynamicObject dimension = dimMapping.getDynamicObject("dimension");
        String tarName = dimension.getString("name");
        Long tarDimId = dimension.getLong("id");
        colHeadList.add(new MemMapExportColProperty("targmembnumber", String.format(
                ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business"), tarName), 1, tarDimId, false, 0));
        colHeadList.add(new MemMapExportColProperty("targmembname", String.format(
                ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business"), tarName), 1, tarDimId, true, 1));

        // p2 carries the dimension numbers: "tar" scopes checkTarDataMap and "src" is the entity
        // that checkSrcDataMap queries.
        dimenMap.put("tar", dimension.getString("number"));

        DynamicObject config = dimMapping.getDynamicObject("config");
        String srcName = config.getString("name");
        Long srcDimId = config.getLong("id");
        colHeadList.add(new MemMapExportColProperty("srcmembnumber", String.format(
                ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business"), srcName), 2, srcDimId, false, 2));
        colHeadList.add(new MemMapExportColProperty("srcmembname", String.format(
                ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business"), srcName), 2, srcDimId, true, 3));
        dimenMap.put("src", config.getString("number"));
        return Pair.onePair(colHeadList,dimenMap);
    }

    /**
     * 根据单元格获取合并信息
     *
     * @param sheet 要获取合并单元格信息的工作表
     * @param cell 要获取合并单元格信息的单元格，为空时返回null
     * @return 合并信息
     */
    protected CellRangeAddress getMergeRange(XSSFSheet sheet, XSSFCell cell) {
        // A null cell has no position, so there is no range to find.
        if (cell == null) {
            return null;
        }
        // Scans every merged region of the sheet and returns the first one that contains the
        // cell's row and column.
        Optional<CellRangeAddress> mergeOpt = sheet.getMergedRegions().stream().filter(x -> x.getFirstRow() <= cell.getRowIndex() && x.getLastRow() >= cell.getRowIndex()
                && x.getFirstColumn() <= cell.getColumnIndex() && x.getLastColumn() >= cell.getColumnIndex()).findFirst();
        if (mergeOpt.isPresent()) {
            return  mergeOpt.get();
        } else {
            return null;
        }
    }


    /**
     * 添加错误信息
     *
     * @param sheetName 表格名称
     * @param rowNumber 行号
     * @param msg 错误信息
     */
    protected void addErrorMsg(String sheetName, Integer rowNumber, String msg) {
        // Row numbers are 1-based as users see them; 0 marks a sheet-level message.
        errorMsgCollection.add(new ImportFailData(sheetName, rowNumber, msg));
    }

    /**
     * 获取所有维度映射信息
     */
    protected List<DynamicObject> getDimMaps(List<Long> dimMapIds) {
        QFilter filters = new QFilter("entryentity.id", "in", dimMapIds);
        // loadSingle returns one bcm_bdmapping record, the one whose entries match the filter, and
        // that record comes with all of its entries.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
                "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());

        if (dyn == null) {
            return null;
        }

        List<DynamicObject> dys = new ArrayList<>(16);
        // Keeps only the entries whose id was requested, discarding the record's other entries.
        for (DynamicObject dy : dyn.getDynamicObjectCollection("entryentity")) {
            if (dimMapIds.contains(dy.getLong("id"))) {
                dys.add(dy);
            }
        }
        return dys;
    }

    /**
     * 清空内部Json数据
     */
    protected void clearMapJson(Long dimMapId) {
        String searchText = "id,dimmapid,type,spreadjson,data";
        QFilter qf = new QFilter("dimmapid", "=", dimMapId);
        DynamicObject[] mapJsonObjs = BusinessDataServiceHelper.load("bcm_ismapjson", searchText, new QFilter[]{qf});
        if (mapJsonObjs.length == 0) {
            return;
        }
        // Only the first loaded row has its data blanked and saved; spreadjson and the other
        // fields stay as they are.
        DynamicObject mapJsonObj = mapJsonObjs[0];
        mapJsonObj.set("data", "");
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_ismapjson"), new DynamicObject[]{mapJsonObj});
    }
}
