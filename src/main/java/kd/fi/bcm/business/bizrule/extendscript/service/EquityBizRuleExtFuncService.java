/*
 * Reads, stages, writes and deletes extended-field data of an equity worksheet model for one
 * combination of investing org, invested org, ownership or change type, custom flag and merge org.
 * insertRow only stages EDColumn values into a caller-owned list of InvEDSaveComInfo commands,
 * reusing a matching command and the ids of stored rows; save later persists that list in one call
 * and logs every column. setColValue instead writes a single column at once, delRows deletes every
 * matched row, and getColValue reads one column. insertRow, delRows and getColValue validate the
 * org parameters first. Values written by insertRow and setColValue pass through getNewColValue,
 * which enforces the Java type expected by the field's storage column.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.invest.sheet.log.InvLimSheetLogServer;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.fel.common.ArrayUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 权益底稿脚本规则扩展服务实现
 *
 */
public class EquityBizRuleExtFuncService extends AbstractBizRuleExtFuncService {

    /**
     * 插入一行数据
     * 入参：
     * ·dataModelNum 权益底稿字段模型编码
     * ·columns 指定要给新行所赋数据的字段编码，多个字段使用英文逗号（,）分隔。
     * ·values 要给新行所赋的数据值，顺序与 columns 严格一一对应。
     * values 参数可以为 null，表示要将 columns 所指定的字段数据赋值为 null。
     * ·investOrg 投资单位编码
     * ·investedOrg 被投资单位编码
     * ·ownType 股权类型编码
     * ·isCustomed 是否为变动类型（否则为股权关系类型）
     * ·mergeOrg 合并组织编码
     * 返回结果：
     * ·无
     *
     * @param outline
     * @param dataModelNum
     * @param saveCommands
     * @param investOrg
     * @param investedOrg
     * @param ownType
     * @param columns
     * @param values
     */
    @Override
    public void insertRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands, String investOrg, String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed, String mergeOrg) {
        // Validation runs before the model lookup, so an unknown or non-leaf org, or a bad merge
        // org, fails before any query is made.
        investMethodParamValidate("insertRow", outline, investOrg, investedOrg, ownType, mergeOrg);
        //判断有效的权益底稿字段模型
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);

        // 获取扩展字段
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();

        // values may be null but columns may not; the split below also does not trim, so codes
        // must be given without spaces around the commas.
        if (columns == null) {
            throw new BizRuleException(ResManager.loadKDString("\u62d3\u5c55\u5b57\u6bb5\u5fc5\u987b\u6307\u5b9a", "ScriptBuiltinExtHelper_45",
                    "fi-bcm-business", new Object[0]));
        }
        String[] colNums = columns.split(",");

        //数据和字段对比
        values = values == null ? new Object[colNums.length] : values;
        // Example: columns "a,b" with three values fails here, before any field lookup.
        if (colNums.length != values.length) {
            throw new BizRuleException(String.format(
                    ResManager.loadKDString("%s\u6a21\u578b\u7684insertRow\u65b9\u6cd5\u4e2d\u5b9a\u4e49\u7684\u6570\u636e\u4e2a\u6570\u4e0e\u5b57\u6bb5\u4e2a\u6570\u4e0d\u4e00\u81f4\u3002", "ScriptBuiltinExtHelper_25", "fi-bcm-business",
                            new Object[0]), extendsModel.getNumber()));
        }

        //拓展字段类型Map
        Map<String, String> colTypeMap = new HashMap<>(16);
        // Maps each field number to its type code; fields of type "6" are re-coded from their
        // mapped column name ("dateext" gives "4", "numext" gives "2", anything else "3"), the
        // same rule setColValue applies, so both places must change together.
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            colTypeMap.put(extField.getNumber(), extField.getDataType());
            if (extField.getDataType().equals("6")) {
                if (extField.getMapped().contains("dateext")) {
                    colTypeMap.put(extField.getNumber(), "4");
                } else if (extField.getMapped().contains("numext")) {
                    colTypeMap.put(extField.getNumber(), "2");
                } else {
                    colTypeMap.put(extField.getNumber(), "3");
                }
            }
        }

        // index walks colNums in step with values; an unknown code throws midway, leaving earlier
        // entries of values already converted.
        int index = 0;
        for (String colNum : colNums) {
            String type = colTypeMap.get(colNum);
            if (type == null) {
                throw new BizRuleException(String.format(
                        ResManager.loadKDString("\u62d3\u5c55\u6a21\u578b\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%s\u7684\u7ef4\u5ea6\u6216\u5b57\u6bb5\u3002", "ScriptBuiltinExtHelper_37", "fi-bcm-computing", new Object[0]),
                        colNum));
            }
            // Nulls skip conversion, so null is accepted for any field type here, whereas
            // getNewColValue itself rejects null.
            values[index] = values[index] == null ? null : getNewColValue(values[index], InvExtDataSaveService.getValueField(type));
            index++;
        }

        // The lambda below needs an effectively final reference to the converted array.
        final Object[] finalValues = values;
        final InvEDSaveComInfo saveCommand;
        // A command is reused only if model, orgs, type, merge org and category all match; note
        // the command's investOrg is compared with investedOrg and its sharehold with investOrg,
        // and isCustomed selects the change_type code while false selects the relation code.
        if (saveCommands.size() != 0) {
            InvEDSaveComInfo existSaveCommand = null;
            for (InvEDSaveComInfo com : saveCommands) {
                //数据模型、投资单位、被投资单位、事项类型、合并组织一致才行
                if (com.getDatamodel().equals(extendsModel.getNumber()) && com.getInvestOrg().equals(investedOrg)
                        && com.getSharehold().equals(investOrg) && com.getRelationType().equals(ownType) && com.getMerge().equals(mergeOrg) && ((isCustomed && com.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.change_type.getCode()))
                        || (!isCustomed && com.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.relation.getCode())))) {
                    existSaveCommand = com;
                    break;
                }
            }
            // With no match a fresh command is built; it is appended to the list at the end of
            // this method.
            if (existSaveCommand == null) {
                saveCommand = ExtendService.getInvestSaveCommand(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, mergeOrg);
            } else {
                saveCommand = existSaveCommand;
            }

        } else {
            saveCommand = ExtendService.getInvestSaveCommand(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, mergeOrg);
        }
        // The query result is cached for the current thread under a key of model number, both
        // orgs, ownType, isCustomed and mergeOrg. Repeated calls with the same key in one thread reuse it
        // rather than querying again.
        InvEDResultSet invEDResultSet = (InvEDResultSet) ThreadCache.get("queryInvestData" + '|' + extendsModel.getNumber() + '|' + investOrg + '|' + investedOrg + '|' + ownType + '|' + isCustomed + '|' + mergeOrg, () -> {
            // An empty dimension map is passed, so every row of this scope is returned regardless
            // of other dimensions.
            return ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.emptyMap(), mergeOrg);
        });
        // Maps each stored column code to its row id so a staged column carries the id of the row
        // it replaces; if two rows share a code, the later row's id wins.
        Map<String, Long> oldDataMap = new HashMap<>(16);
        // The result set may come from the thread cache and already have been iterated, so the
        // cursor is rewound before reading.
        invEDResultSet.beforeFirst();
        while (invEDResultSet.next()) {
            oldDataMap.put(invEDResultSet.getExtendMember(), invEDResultSet.getRow().getLong("id"));
        }
        // Starts from the columns already staged on the command, keyed by column name, so repeated
        // insertRow calls merge: staging "a,b" and then "b,c" leaves a from the first call and b
        // and c from the second.
        final Map<String, EDColumn> olds = new HashMap<>(16);
        if (!ArrayUtils.isEmpty(saveCommand.getCols())) {
            for (EDColumn col : saveCommand.getCols()) {
                olds.put(col.getMdName(), col);
            }
        }

        // Each named column replaces any staged column of the same name, with its type taken from
        // the re-coded map.
        IntStream.range(0, colNums.length).forEach(in -> {
            EDColumn edColumn = new EDColumn(colNums[in], colTypeMap.get(colNums[in]), finalValues[in]);
            if (oldDataMap.containsKey(colNums[in])) {
                edColumn.setId(oldDataMap.get(colNums[in]));
            }
            olds.put(edColumn.getMdName(), edColumn);
        });

        // Column order follows HashMap iteration, not the order given in columns.
        saveCommand.setCols(olds.values().toArray(new EDColumn[0]));
        //如果新的集合不含有此对象，则加入，否则不重复添加
        if (!saveCommands.contains(saveCommand)) {
            saveCommands.add(saveCommand);
        }

    }

    /**
     * 设置给定列名的值
     *
     * @param outline
     * @param extDimensionNodeMap
     * @param dataModelNum
     * @param value
     * @param colNumber
     * @param investOrg
     * @param investedOrg
     * @param ownType
     */
    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap, String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg, String ownType, boolean isCustomed, String mergeOrg) {
        // The node is only checked for presence; colNumber must be a key of the map or the call
        // fails before any query.
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(colNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("\u62d3\u5c55\u6a21\u578b\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%s\u7684\u5b57\u6bb5\u6210\u5458\u3002", "ScriptBuiltinExtHelper_19",
                    "fi-bcm-business", new Object[0]), colNumber));
        }

        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);

        //获取数据
        InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.emptyMap(), mergeOrg);
        // The first row whose column code equals colNumber is the one updated.
        DynamicObject accDy = null;
        invEDResultSet.beforeFirst();
        while (invEDResultSet.next()) {
            if (colNumber.equals(invEDResultSet.getExtendMember())) {
                accDy = invEDResultSet.getRow();
                break;
            }
        }

        // A new command holding only this column is built and saved at once, so nothing is staged
        // for a later save.
        InvEDSaveComInfo edSaveComInfo = ExtendService.getInvestSaveCommand(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, mergeOrg);
        IInvLimSheetLogServer logServer = buildInvLimSheetLogServer(outline);
        // For a stored row the type comes from the row's own datatype and its id is set on the
        // column, tying the save to that row.
        if (accDy != null) {
            String accDataType = accDy.getString("datatype");
            String valueField = InvExtDataSaveService.getValueField(accDataType);
            // Null is not skipped here, so a null value always ends in a type-mismatch
            // BizRuleException from getNewColValue.
            value = getNewColValue(value, valueField);

            EDColumn edColumn = new EDColumn(colNumber, accDataType, value);
            edColumn.setId(accDy.getLong("id"));
            edSaveComInfo.setCols(new EDColumn[]{edColumn});
            InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
            logServer.logSheetDataSave(edSaveComInfo, edColumn, null);
        }
        else {
            // With no stored row the type is taken from the field definition, with the same "6"
            // re-coding as insertRow, and no id is set.
            FieldEntry entry = extendsModel.getFieldEntryByNumber(colNumber);
            // If the model has no such field nothing is saved and no error is raised.
            if (entry != null) {
                String type = entry.getExtField().getDataType();
                if (type.equals("6")) {
                    if (entry.getExtField().getMapped().contains("dateext")) {
                        type = "4";
                    } else if (entry.getExtField().getMapped().contains("numext")) {
                        type = "2";
                    } else {
                        type = "3";
                    }
                }
                String valueField = InvExtDataSaveService.getValueField(type);
                value = getNewColValue(value, valueField);

                EDColumn edColumn = new EDColumn(colNumber, type, value);
                edSaveComInfo.setCols(new EDColumn[]{edColumn});
                InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
                logServer.logSheetDataSave(edSaveComInfo, edColumn, null);
            }

        }
        // The success log is written on every path that reaches this point, including when nothing
        // was saved.
        logServer.successLogAsync();

    }

    /**
     * 删除所有数据行
     *
     * @param outline
     * @param dataModelNum
     * @param investOrg
     * @param investedOrg
     * @param ownType
     */
    @Override
    public void delRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed, String mergeOrg) {
        // Validates the org parameters and the model the same way insertRow does.
        investMethodParamValidate("delRows", outline, investOrg, investedOrg, ownType, mergeOrg);
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg,
                investedOrg, ownType, isCustomed, Collections.emptyMap(), mergeOrg);
        // Collects the ids of every row in the scope, whatever column they hold.
        List<Long> ids = new ArrayList<>(10);
        invEDResultSet.beforeFirst();
        while (invEDResultSet.next()) {
            ids.add(invEDResultSet.getId());
        }
        // The delete service is skipped when the scope holds no rows.
        if (!ids.isEmpty()) {
            InvExtDataServiceHelper.deleteDataBySaveInfo(ids);
        }
    }

    /**
     * 获取给定列名的Value值
     *
     * @param outline
     * @param dataModelNum
     * @param number
     */
    @Override
    public Object getColValue(IOutline outline, long id, String number, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap, String mergeOrg) {
        investMethodParamValidate("getColValue", outline, investOrg, investedOrg, ownType, mergeOrg);
        // ownType must be non-null and either custom or a key of OWNER_TYPE_MAP; any other case
        // falls through to the same error thrown at the end.
        if (ownType != null && (isCustomed || ScriptBuiltinInvokeHelper.OWNER_TYPE_MAP.containsKey(ownType))) {
            if (isCustomed) {
                Map<String, ChangeTypeModel> stringChangeTypeModelMap
                        = InvestServiceHelper.getInvChangetypeModel(MemberReader.findModelIdByNum(outline.getModelNum()));
                // A custom type must also exist among the change types of the current model.
                if (!stringChangeTypeModelMap.containsKey(ownType)) {
                    throw new BizRuleException(
                            ResManager.loadKDString(
                                    "getColValue\u51fd\u6570\u5fc5\u987b\u6307\u5b9a\u80a1\u6743\u6570\u636e\u7c7b\u578b\u53c2\u6570\uff0c\u4e14\u53ea\u80fd\u662f\u201cD\u201d\uff08\u83b7\u53d6\u76f4\u63a5\u6301\u80a1\uff09\u3001\u201cA\u201d\uff08\u7b49\u6548\u6301\u80a1\u52a0\u6cd5\uff09\u3001\u201cM\u201d\uff08\u7b49\u6548\u6301\u80a1\u4e58\u6cd5\uff09\u3001\u201cSLU\u201d\uff08\u672c\u7ea7\u8054\u5408\u6301\u80a1\uff09\u3001\u201cDLU\u201d\uff08\u8de8\u7ea7\u8054\u5408\u6301\u80a1\uff09\u3001\u201cUD1~UD20\u201d\uff08\u81ea\u5b9a\u4e49\u80a1\u67431~20\uff09\u3001\u53ca\u52a8\u6001\u80a1\u6bd4\u7c7b\u578b\u7f16\u7801\u3002",
                                    "ScriptBuiltinExtHelper_50", "fi-bcm-business", new Object[0]));
                }
            }
            ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
            // dimMap is passed to the query here, narrowing the rows to those matching it.
            InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, dimMap, mergeOrg);
            Object res = null;
            invEDResultSet.beforeFirst();
            while (invEDResultSet.next()) {
                // Only the first row whose column code equals number is read.
                if (!invEDResultSet.getExtendMember().equals(number)) {
                    continue;
                }
                res = invEDResultSet.getValue();
                DataTypeEnum typeEnum = DataTypeEnum.valueOfBy(invEDResultSet.getRow().getString("datatype"));

                // A null stored value reads as zero for every type except TXT, DATETP and ENUMTP,
                // which stay null; when no row matches at all the result is null, not zero.
                if (res == null && typeEnum != DataTypeEnum.TXT && typeEnum != DataTypeEnum.DATETP
                        && typeEnum != DataTypeEnum.ENUMTP) {

                    res = BigDecimal.ZERO;
                }
                break;
            }
            return res;

        }
        throw new BizRuleException(
                ResManager.loadKDString(
                        "getColValue\u51fd\u6570\u5fc5\u987b\u6307\u5b9a\u80a1\u6743\u6570\u636e\u7c7b\u578b\u53c2\u6570\uff0c\u4e14\u53ea\u80fd\u662f\u201cD\u201d\uff08\u83b7\u53d6\u76f4\u63a5\u6301\u80a1\uff09\u3001\u201cA\u201d\uff08\u7b49\u6548\u6301\u80a1\u52a0\u6cd5\uff09\u3001\u201cM\u201d\uff08\u7b49\u6548\u6301\u80a1\u4e58\u6cd5\uff09\u3001\u201cSLU\u201d\uff08\u672c\u7ea7\u8054\u5408\u6301\u80a1\uff09\u3001\u201cDLU\u201d\uff08\u8de8\u7ea7\u8054\u5408\u6301\u80a1\uff09\u3001\u201cUD1~UD20\u201d\uff08\u81ea\u5b9a\u4e49\u80a1\u67431~20\uff09\u3001\u53ca\u52a8\u6001\u80a1\u6bd4\u7c7b\u578b\u7f16\u7801\u3002",
                        "ScriptBuiltinExtHelper_50", "fi-bcm-business", new Object[0]));
    }


    /**
     * Both org codes must resolve to leaf members of the cube's entity dimension, otherwise the
     * call fails with a message naming the calling method.
     */
    private void investMethodParamValidate(String methodName, IOutline outline, String investOrg, String investedOrg, String ownType, String mergeOrg) {
        String cube = outline.getModelNum();
        IDNumberTreeNode invest = MemberReader.findEntityMemberByNum(cube, investOrg);
        if (invest != IDNumberTreeNode.NotFoundTreeNode && invest.isLeaf()) {
            IDNumberTreeNode invested = MemberReader.findEntityMemberByNum(cube, investedOrg);
            if (invested != IDNumberTreeNode.NotFoundTreeNode && invested.isLeaf()) {
                // The current org and process come from the Entity and Process scope items.
                String orgNum = outline.getComputingContext().getScopeItems().get("Entity").p2;
                String process = outline.getComputingContext().getScopeItems().get("Process").p2;
                // A code containing an underscore keeps its second segment: "A_B" gives "B", and
                // "A_B_C" also gives "B".
                orgNum = orgNum.contains("_") ? orgNum.split("_")[1] : orgNum;
                // The merge org is checked only when one is given; an empty value accepts any
                // current org.
                if (StringUtils.isNotEmpty(mergeOrg)) {
                    // In a related-party process the current org itself is accepted as merge org.
                    if (OrgRelaProcessMembPool.isRelaProcess(process) && StringUtils.equals(orgNum, mergeOrg)) {
                        //如果是关联方处理环境，那么指定的合并组织应该是当前组织
                        return;
                    }
                    // Otherwise mergeOrg must be the parent of the current org or of one of its
                    // shared nodes; for example, with the org under P1 and shared under P2, "P2"
                    // passes and any other code fails.
                    IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, orgNum);
                    if (!StringUtils.equals(org.getParent().getNumber(), mergeOrg) && org.getShareNodes().stream().noneMatch((p) -> {
                        return StringUtils.equals(p.getParent().getNumber(), mergeOrg);
                    })) {
                        //指定的合并组织不是当前组织的父级
                        throw new BizRuleException(String.format(ResManager.loadKDString("\u6307\u5b9a\u7684\u5408\u5e76\u7ec4\u7ec7\u4e0d\u662f\u5f53\u524d\u7ec4\u7ec7\u7684\u7236\u7ea7\u8282\u70b9\u3002", "ScriptBuiltinExtHelper_56", "fi-bcm-business", new Object[0]), methodName));
                    }
                }
            } else {
                throw new BizRuleException(String.format(ResManager.loadKDString("\u6743\u76ca\u5e95\u7a3f\u6a21\u578b\u7684%s\u65b9\u6cd5\u4e2d\u6307\u5b9a\u4e86\u65e0\u6548\u7684\u6295\u8d44\u5355\u4f4d\u7f16\u7801\u6216\u88ab\u6295\u8d44\u5355\u4f4d\u7f16\u7801", "ScriptBuiltinExtHelper_43", "fi-bcm-business", new Object[0]), methodName));
            }
        } else {
            throw new BizRuleException(String.format(ResManager.loadKDString("\u6743\u76ca\u5e95\u7a3f\u6a21\u578b\u7684%s\u65b9\u6cd5\u4e2d\u6307\u5b9a\u4e86\u65e0\u6548\u7684\u6295\u8d44\u5355\u4f4d\u7f16\u7801\u6216\u88ab\u6295\u8d44\u5355\u4f4d\u7f16\u7801", "ScriptBuiltinExtHelper_43", "fi-bcm-business", new Object[0]), methodName));
        }
    }

    /**
     * Returns the value in the form the storage column expects; valueField comes from
     * InvExtDataSaveService.getValueField, and null always fails every branch.
     */
    private Object getNewColValue(Object value, String valueField) {
        if (valueField.equals("numext")) {
            if (!(value instanceof Number)) {
                throw new BizRuleException(ResManager.loadKDString("\u5b57\u6bb5\u6210\u5458colCode\u7684\u6570\u636e\u7c7b\u578b\u4e0e\u8bbe\u7f6e\u7684\u503c\u7c7b\u578b\u4e0d\u5339\u914d\u3002", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
            }

            // A Number becomes a BigDecimal through its string form, so Integer 5 gives 5 and
            // Double 0.1 gives 0.1 rather than its binary expansion.
            value = new BigDecimal(value.toString());
        } else if (valueField.equals("dateext")) {
            // A date column takes either a Date as it is or a string parsed by getDateByDateStr; a
            // parse failure is rethrown as the same type-mismatch error.
            if (value instanceof String) {
                String str = (String) value;

                try {
                    value = getDateByDateStr(str, ResManager.loadKDString("\u5b57\u6bb5\u6210\u5458colCode\u7684\u6570\u636e\u7c7b\u578b\u4e0e\u8bbe\u7f6e\u7684\u503c\u7c7b\u578b\u4e0d\u5339\u914d\u3002", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                } catch (ParseException e) {
                    throw new BizRuleException(ResManager.loadKDString("\u5b57\u6bb5\u6210\u5458colCode\u7684\u6570\u636e\u7c7b\u578b\u4e0e\u8bbe\u7f6e\u7684\u503c\u7c7b\u578b\u4e0d\u5339\u914d\u3002", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(ResManager.loadKDString("\u5b57\u6bb5\u6210\u5458colCode\u7684\u6570\u636e\u7c7b\u578b\u4e0e\u8bbe\u7f6e\u7684\u503c\u7c7b\u578b\u4e0d\u5339\u914d\u3002", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
            }
        } else if (!(value instanceof String)) {
            throw new BizRuleException(ResManager.loadKDString("\u5b57\u6bb5\u6210\u5458colCode\u7684\u6570\u636e\u7c7b\u578b\u4e0e\u8bbe\u7f6e\u7684\u503c\u7c7b\u578b\u4e0d\u5339\u914d\u3002", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
        }
        return value;
    }


    /**
     * The log server is tied to the model and to the scenario, year, period and entity ids of the
     * current scope, with RULE as the operation; subclasses may override this.
     */
    protected IInvLimSheetLogServer buildInvLimSheetLogServer(IOutline outline) {
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        long scenarioId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        long orgId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
        return InvLimSheetLogServer.buildInvLimSheetLogServer(modelId, scenarioId, yearId, periodId, orgId,
                InvLimSheetLogConstant.Operation.RULE);
    }

    /**
     * Persists every staged command in one call, then logs each column of each command, then
     * writes the success log; logging follows the save, so a failed save throws before anything is
     * logged.
     */
    @Override
    public void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {
        IInvLimSheetLogServer logServer = buildInvLimSheetLogServer(outline);
        InvExtDataServiceHelper.saveData(saveCommand);
        saveCommand.forEach(cmd -> {
            for (EDColumn col : cmd.getCols()) {
                logServer.logSheetDataSave(cmd, col, null);
            }
        });
        logServer.successLogAsync();
    }

}
