/*
 * Reads investment working-paper spreadsheets and writes their cell values to extended-dimension
 * data, or deletes them from it. Every spreadsheet helper reads only the first sheet of the
 * SpreadManager book. It walks that sheet with InvPaperSheetIteratorService, which is built from a
 * spread type taken from the sheet or else from the template. The user objects on each value
 * cell's relation, org, shareholder, invested-org and account cells supply the keys.
 * saveSpreadManagerExtData is the main path: it refreshes account ids, loads stored values, saves
 * cell values grouped by relation cell, optionally deletes stale records, and logs success or
 * failure. The other helpers collect keys or account ids, or strip formulas from serialized spread
 * JSON.
 */
package kd.fi.bcm.business.invest.extdim;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKeyTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.InvShareRelationInfo;
import kd.fi.bcm.business.invest.sheet.InvSheetDeleteInfo;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

public class InvExtDataSpreadServiceHelper {

    /**
     * Decodes the spread JSON, which is Base64 of GZIP data after
     * DataAndJsonTranslator.dealBase64Str, and edits every cell under each sheet's data.dataTable.
     * Sheets that lack data or dataTable are left as they are. The result is re-encoded the same
     * way and prefixed with the literal text "base64".
     */
    public static String clearSpreadJsonFontFormula(String spreadJson) {
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(DataAndJsonTranslator.dealBase64Str(spreadJson))));
        // OrderedField keeps the parsed keys in document order, so sheets and cells are written
        // back in their original order.
        JSONObject ssjsonObject = JSON.parseObject(ssjson, Feature.OrderedField);
        //sheets
        Optional.ofNullable(ssjsonObject.getJSONObject("sheets")).ifPresent(sheetsOld ->
                sheetsOld.forEach((name, sheetObj) -> {
                    JSONObject sheet = (JSONObject) sheetObj;
                    Optional.ofNullable(sheet.getJSONObject("data"))
                            .map(data -> data.getJSONObject("dataTable"))
                            .ifPresent(table -> {
                                // Each value of dataTable is itself an object keyed by column
                                // number, and its values are the cell objects.
                                table.values().forEach(colObj -> {
                                    JSONObject col = (JSONObject) colObj;
                                    col.forEach((colNum, cellObj) -> {
                                        JSONObject cell = (JSONObject) cellObj;
                                        // A cell's value is dropped only when the cell also had a
                                        // formula. Plain entered values survive, while computed
                                        // results go together with their formula.
                                        if (Objects.nonNull(cell.getString("formula"))) {
                                            cell.remove("value");
                                        }
                                        // The formula key is removed from every cell, whether or
                                        // not it was present.
                                        cell.remove("formula");
                                    });
                                });
                            });
                }));
        return "base64" + new String(Base64.getEncoder()
                .encode(GZIPUtils.compress(JSON.toJSONString(ssjsonObject))));

    }

    /**
     * 获取工作簿的扩展维唯一key
     */
    public static ExtendExtUniqueKeyTable collectExtDataUniqueKey(long templateId, String belongOrg, SpreadManager spreadManager, Predicate<Cell> test) {
        // Reads only sheet 0. Relation cells without an InvRelaTypeEnum user object fall back to
        // the template's default relation type number.
        Sheet sheet = spreadManager.getBook().getSheet(0);
        String defaultRelationTypeNumber = PaperTemplateService.getDefaultRelationTypeNumber(templateId);
        String spreadType = getSpreadType(sheet, templateId);
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        ExtendExtUniqueKeyTable extendExtUniqueKeyTable = new ExtendExtUniqueKeyTable();
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            String shareholder = (String) shareholderCell.getUserObject("number");
            String investOrg = (String) investedCell.getUserObject("number");
            String unitOrg = (String) orgCell.getUserObject("number");
            String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName(), defaultRelationTypeNumber);
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            String accountNum = (String) accCell.getUserObject("number");
            // Value cells missing any of the org, shareholder, invested-org or account number are
            // skipped. A null test accepts every remaining cell.
            if (Objects.nonNull(unitOrg)
                    && Objects.nonNull(shareholder)
                    && Objects.nonNull(investOrg)
                    && Objects.nonNull(accountNum) &&
                    (test == null || test.test(valueCell))) {
                // The key pairs the account number with the full relation info, including the
                // belong org passed in rather than one read from the sheet.
                extendExtUniqueKeyTable.add(accountNum, new InvShareRelationInfo(belongOrg, unitOrg, shareholder, investOrg, relationType, categorized));
            }
        });
        return extendExtUniqueKeyTable;
    }


    /**
     * Collects the account ids seen on the value-cell axes of sheet 0. Ids rejected by
     * LongUtil.isvalidLong are ignored, and the set collapses repeats.
     */
    public static Set<Long> collectExtMemIdBySpreadManager(long templateId, SpreadManager spreadManager) {
        Sheet sheet = spreadManager.getBook().getSheet(0);
        Set<Long> extMemSet = new HashSet<>(16);
        String spreadType = getSpreadType(sheet, templateId);
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            long accId = LongUtil.toLong(accCell.getUserObject("id"));
            if (LongUtil.isvalidLong(accId)) {
                extMemSet.add(accId);
            }
        });
        return extMemSet;
    }

    /**
     * Saves all value cells of the sheet into the extended data model linked to the template. It
     * also removes records named in deleteInfo when isClearExtData is set. The scenario, year,
     * period and belong org fix the slice that is loaded, saved and deleted.
     */
    public static void saveSpreadManagerExtData(long modelId,
                                                String sceneNum, String yearNum, String periodNum,
                                                String belongorg, DynamicObject tmp, SpreadManager spreadManager,
                                                InvSheetDeleteInfo deleteInfo, IInvLimSheetLogServer logServer) {
        String modelNum = MemberReader.findModelSNumberById(modelId);
        // The template's extdimid selects the extended data model. Its number and its group number
        // form the data-model address used by both the query and the save.
        long extModelId = tmp.getLong("extdimid");
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,extendsgroup.id,extendsgroup.number", new QFilter[]{new QFilter("id", "=", extModelId)});
        // Stops before any cell is touched when the template's model cannot be found.
        if (extModel == null) {
            throw new KDBizException(ResManager.loadKDString("底稿对应模板没有关联数据模型。", "InvExtDataSpreadServiceHelper_1", "fi-bcm-business", new Object[0]));
        }
        String dataModel = extModel.getString("number");
        String extGroup = extModel.getString("extendsgroup.number");
        Sheet sheet = spreadManager.getBook().getSheet(0);
        //1.更新数值单元格对象维成员ID
        updateSheetExtMember(spreadManager, modelId, tmp.getLong("id"));
        //2. 加载扩维度数据
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelNum, extGroup, dataModel);
        // Loads the records already stored for this scenario, year, period and belong org.
        // calValueTable maps their unique keys to primary keys, so saves reuse existing ids and
        // deletions can find theirs.
        edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
        edQueryComInfo.addDimFilter("Scenario", sceneNum);
        edQueryComInfo.addDimFilter("Year", yearNum);
        edQueryComInfo.addDimFilter("Period", periodNum);
        edQueryComInfo.addFilter("org", belongorg);
        InvEDResultCellTable calValueTable = InvExtDataServiceHelper.getCalValueTable(edQueryComInfo);
        // Saving and deleting run in one transaction. dealDeleteDatas receives the save infos
        // returned by saveExtData, so the rows just written are not deleted.
        PlatUtil.executeWithTX((tx) -> {
            try {
                Set<InvEDSaveComInfo> invEDSaveComInfos = saveExtData(modelId, sceneNum, yearNum, periodNum, belongorg, tmp, extModel, sheet, calValueTable, logServer);
                if (deleteInfo != null && deleteInfo.isClearExtData()) {
                    dealDeleteDatas(modelId, spreadManager, calValueTable, invEDSaveComInfos, deleteInfo, extModel, tmp, logServer);
                }
                if (logServer != null) {
                    logServer.successLogAsync();
                }
            } catch (Throwable t) {
                if (logServer != null) {
                    logServer.failLogAsync();
                }
                throw t;
            }
        });
    }


    /**
     * Builds one InvEDSaveComInfo per relation cell and one EDColumn per value cell that
     * qualifies, then saves them. The returned save infos carry the column ids that
     * dealDeleteDatas spares.
     */
    private static Set<InvEDSaveComInfo> saveExtData(Long modelId,
                                                     String sceneNum,
                                                     String yearNum,
                                                     String periodNum,
                                                     String belongOrgNum,
                                                     DynamicObject tmp,
                                                     DynamicObject extModel, Sheet sheet,
                                                     InvEDResultCellTable calValueTable,
                                                     IInvLimSheetLogServer logServer) {
        // New primary keys for records not yet stored are drawn from this distributer.
        GlobalIdDistributer idDistribute = new GlobalIdDistributer();
        String modelNum = MemberReader.findModelSNumberById(modelId);
        long templateId = tmp.getLong("id");
        String tplNumber = tmp.getString("number");
        String extGroup = extModel.getString("extendsgroup.number");
        String dataModel = extModel.getString("number");
        //1.处理数据
        Map<String, InvEDSaveComInfo> pos2SaveInfoMap = new HashMap<>(16);
        Map<InvEDSaveComInfo, List<EDColumn>> info2ColsMap = new HashMap<>(16);
        String spreadType = getSpreadType(sheet, templateId);
        // The account members of the extended model, keyed by member number. An account number
        // absent here is not saved.
        Map<String, DynamicObject> extMembers = InvExtDataServiceHelper.getSheetExtMemberByExtModelByNumber(modelId, extModel.getLong("id"));
        new InvPaperSheetIteratorService(sheet, spreadType).iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            String unitOrg = (String) orgCell.getUserObject("number");
            String shareholder = (String) shareholderCell.getUserObject("number");
            String investOrg = (String) investedCell.getUserObject("number");
            // Cells marked formula_fail are skipped, so a failed calculation does not overwrite
            // stored data.
            if (Objects.nonNull(unitOrg)
                    && Objects.nonNull(shareholder)
                    && Objects.nonNull(investOrg) && Objects.isNull(valueCell.getUserObject("formula_fail"))) {
                // This may also write the template's default relation type into the relation cell
                // when the cell has none.
                String relationType = getRelationType(templateId, rltCell, shareholder, investOrg);
                String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                String accNum = (String) accCell.getUserObject("number");
                DynamicObject accDy;
                if (accNum != null && (accDy = extMembers.get(accNum)) != null) {
                    // The first qualifying value cell of a relation cell fixes that save info's
                    // orgs, relation type and categorization from its own row.
                    InvEDSaveComInfo invEDSaveComInfo = pos2SaveInfoMap.computeIfAbsent(ExcelUtils.xy2Pos(rltCell.getCol(), rltCell.getRow()), key -> {
                        InvEDSaveComInfo tempEDSaveComInfo = new InvEDSaveComInfo(modelNum, extGroup, dataModel);
                        tempEDSaveComInfo.addfixedDimension("Scenario", sceneNum);
                        tempEDSaveComInfo.addfixedDimension("Year", yearNum);
                        tempEDSaveComInfo.addfixedDimension("Period", periodNum);
                        tempEDSaveComInfo.setRelationType(relationType);
                        tempEDSaveComInfo.setCategorized(categorized);
                        tempEDSaveComInfo.setBelongOrg(belongOrgNum);
                        tempEDSaveComInfo.setMerge(unitOrg);
                        tempEDSaveComInfo.setSharehold(shareholder);
                        tempEDSaveComInfo.setInvestOrg(investOrg);
                        tempEDSaveComInfo.setTemplateNumber(tplNumber);
                        return tempEDSaveComInfo;
                    });
                    Object value = valueCell.getValue();
                    // Null cell values produce no column, no id and no log entry.
                    if (value != null) {
                        String accDatatype = accDy.getString("datatype");
                        //处理数值精度问题
                        if ("numext".equals(InvExtDataSaveService.getValueField(accDatatype))) {
                            BigDecimal newVal = InvestUtils.convertToBigDecimal(value);
                            if (newVal == null) {
                                // If the value cannot be converted to a BigDecimal, it becomes
                                // null and the column is still built with a null value.
                                value = null;
                            } else {
                                int precision = InvestUtils.getIntegerDigits(newVal);
                                if (precision > 19) {
                                    newVal = BigDecimal.ZERO;
                                } else if (newVal.scale() > 15) {
                                    newVal = newVal.setScale(15, RoundingMode.HALF_UP);
                                }
                                value = newVal.stripTrailingZeros();
                            }
                        }
                        EDColumn edColumn = new EDColumn(accNum, accDatatype, value);
                        // The lookup key combines the account with the full relation. A match
                        // reuses the stored record's id, so the save updates that record instead
                        // of adding a duplicate.
                        Long pkId = calValueTable.getPkId(new ExtendExtUniqueKey(accNum, belongOrgNum, unitOrg, shareholder, investOrg, relationType, categorized));
                        if (!LongUtil.isvalidLong(pkId)) {
                            pkId = idDistribute.getLongId();
                        }
                        edColumn.setId(pkId);
                        // The cell keeps the record id under "eid" after the save.
                        valueCell.setUserObject("eid", pkId);
                        info2ColsMap.computeIfAbsent(invEDSaveComInfo, key -> Lists.newArrayList()).add(edColumn);
                        if (logServer != null) {
                            logServer.logSheetDataSave(invEDSaveComInfo, edColumn, valueCell);
                        }
                    }
                }
            }
        });
        //2. 设置列并保存
        info2ColsMap.forEach((invEDSaveComInfo, cols) -> {
            // Columns are attached only after the walk, once every value cell of each relation has
            // been gathered.
            invEDSaveComInfo.setCols(cols.toArray(new EDColumn[0]));
        });
        // Saves every save info that received at least one column. This runs nested inside the
        // caller's transaction.
        PlatUtil.executeWithTX((tx) -> {
            new InvExtDataSaveService().saveData(Lists.newArrayList(info2ColsMap.keySet()));
        });
        return new HashSet<>(info2ColsMap.keySet());
    }

    /**
     * Gathers ids to delete from three sources: explicitly deleted cells; deleted accounts,
     * matched against each relation saved in this run; and deleted relations, matched against each
     * account on the sheet plus each deleted account. Only ids found in calValueTable can be
     * deleted.
     */
    private static void dealDeleteDatas(long modelId, SpreadManager spreadManager, InvEDResultCellTable calValueTable,
                                        Set<InvEDSaveComInfo> invEDSaveComInfos, InvSheetDeleteInfo deleteInfo,
                                        DynamicObject extModel, DynamicObject tmp, IInvLimSheetLogServer logServer) {
        String tempNumber = tmp.getString("number");
        // Unlike the save path, these members are keyed by id, because deleteInfo refers to
        // accounts by id.
        Map<Long, DynamicObject> extMembers = InvExtDataServiceHelper.getSheetExtMemberByExtModel(modelId, extModel.getLong("id"));
        Set<Long> deleteIds = new HashSet<>(16);
        deleteInfo.getDeleteCells().forEach(uniqueKey -> {
            Long id = calValueTable.getPkId(uniqueKey);
            if (LongUtil.isvalidLong(id)) {
                deleteIds.add(id);
                if (logServer != null) {
                    logServer.logPageDataRemove(tempNumber, extModel.getString("number"), uniqueKey);
                }
            }
        });
        deleteInfo.getDeleteExts().forEach(accountId -> {
            DynamicObject accDy = extMembers.get(LongUtil.toLong(accountId));
            if (accDy == null) {
                return;
            }
            invEDSaveComInfos.forEach(rela -> {
                // The key is built from the account number and the save info's relation, so a
                // deleted account is removed only for relations present on the sheet.
                Long id = calValueTable.getPkId(new ExtendExtUniqueKey(accDy.getString("number"), rela.getEdColumn()));
                if (LongUtil.isvalidLong(id)) {
                    deleteIds.add(id);
                }
            });
        });
        // Accounts still on the sheet and deleted accounts are both matched, so a deleted relation
        // loses its records for either kind.
        Set<Long> extMemSet = collectExtMemIdBySpreadManager(tmp.getLong("id"), spreadManager);
        extMemSet.addAll(deleteInfo.getDeleteExts());
        deleteInfo.getDeleteRelas().forEach(rela -> {
            // The account number starts empty and is filled in for each account before the key is
            // used in a lookup.
            ExtendExtUniqueKey uniqueKey = new ExtendExtUniqueKey("",
                    rela.getBelongOrg(), rela.getMerge(), rela.getSharehold(),
                    rela.getInvestOrg(), rela.getRelationType(), rela.getCategorized());
            extMemSet.forEach(accountId -> {
                DynamicObject accDy = extMembers.get(LongUtil.toLong(accountId));
                if (accDy != null) {
                    uniqueKey.setExtendsNumber(accDy.getString("number"));
                    Long id = calValueTable.getPkId(uniqueKey);
                    if (LongUtil.isvalidLong(id)) {
                        deleteIds.add(id);
                        if (logServer != null) {
                            logServer.logPageDataRemove(tempNumber, extModel.getString("number"), uniqueKey);
                        }
                    }
                }
            });
        });
        //修改（运算或存数）的不删除
        invEDSaveComInfos.forEach(info -> {
            // Any id that was just saved is taken out of the delete set. A record that was both
            // modified and marked for deletion is therefore kept.
            if (info.getCols() != null) {
                Arrays.stream(info.getCols()).forEach(col -> deleteIds.remove(col.getId()));
            }
        });
        // No transaction or delete call is made when nothing is left to delete.
        if (!deleteIds.isEmpty()) {
            PlatUtil.executeWithTX((tx) -> {
                InvExtDataServiceHelper.deleteDataBySaveInfo(deleteIds);
            });
        }
    }


    /**
     * Returns the relation cell's InvRelaTypeEnum user object. When the cell has none and both the
     * shareholder and invested org are present, it uses the template default instead and stores it
     * back on the cell, so later reads see the same value. Otherwise it may return null.
     */
    public static String getRelationType(long templateId, Cell rltCell, String shareholder, String investOrg) {
        String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
        if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg)) {
            if (Objects.isNull(relationType)) {
                relationType = PaperTemplateService.getDefaultRelationTypeNumber(templateId);
                rltCell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), relationType);
            }
        }
        return relationType;
    }

    /**
     * Replaces each account cell's stored id with the id of the member that has the same number in
     * the template's extended model. Cells lacking either a number or an id are left unchanged, as
     * are numbers the model does not contain. A missing template makes the lookup use model id 0.
     */
    public static void updateSheetExtMember(SpreadManager spreadManager, long modelId, long templateId) {
        Sheet sheet = spreadManager.getBook().getSheet(0);
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", "extdimid"), new QFBuilder("id", "=", templateId).toArray());
        Map<String, DynamicObject> extMembers = InvExtDataServiceHelper.getSheetExtMemberByExtModelByNumber(modelId, template == null ? 0L : template.getLong("extdimid"));
        String spreadType = getSpreadType(sheet, templateId);
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        invPaperSheetIteratorService.iterationAccCell(accCell -> {
            String number = (String) accCell.getUserObject("number");
            Long extId = (Long) accCell.getUserObject("id");
            if (StringUtils.isNotEmpty(number) && extId != null) {
                DynamicObject extDy;
                if ((extDy = extMembers.get(number)) != null) {
                    accCell.setUserObject("id", extDy.getLong("id"));
                }
            }
        });
    }

    /**
     * A "spreadtype" user object on the sheet takes precedence over the template. The template is
     * queried only when the sheet has none.
     */
    public static String getSpreadType(Sheet sheet, long templateId) {
        if (Objects.isNull(sheet.getUserObject("spreadtype"))) {
            return PaperTemplateService.querySpreadType(templateId);
        }
        return (String) sheet.getUserObject("spreadtype");
    }
}
