/*
 * Checks that every dimension member on an adjustment entry row can be used for an adjustment. It
 * looks only at rows flagged isdefaultcurrency that needCheck accepts. For each scheme dimension
 * it resolves the row's member from the thread cache and runs the checks in order. The first
 * failing check adds a row message, and continue moves on to the next dimension, so a row gets at
 * most one message per dimension. The checks cover label members, leaf rules, whether the entity
 * lies under the merge node, the account's type, debit/credit direction and validity settings, and
 * system variables. The static helpers return the localized message texts.
 */
package kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

public class AdjustCheckDimMemDynaModelValidator extends AbstractDynamicModelValidator {

    @Override
    protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        // Model number and dimension list are read once and shared by all rows.
        String modelNum = _ctx().getModelNum();
        List<Dimension> dimensions = _ctx().getSctx().getDimensions();

        // The process is read from the header once; relaProcess decides whether each row's entity
        // must lie under its merge node.
        String process = adjust.getString("process");
        boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(process);
        adjustDataList.forEach(
                rowData -> {
                    if (rowData.getBoolean("isdefaultcurrency") && needCheck(rowData)) {
                        for (Dimension dim : dimensions) {
                            long memberId = rowData.getBaseDataId(dim.getFieldmapped());
                            IDNumberTreeNode dimTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memberId);
                            // A member that does not resolve is skipped without a message.
                            if (dimTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                                continue;
                            }
                            // Label members are rejected on any dimension before the other checks
                            // run.
                            if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                                addRowErrorMsg(rowData, String.format(labelTextMessage(), dim.getName()));
                                continue;
                            }
                            // Entity members may be non-leaf; a leaf entity is rejected only under
                            // the DADJ and DEJE processes. Every other dimension needs a leaf
                            // member.
                            if ("Entity".equals(dim.getNumber())) {
                                if (dimTree.isLeaf() && ("DADJ".equals(process) || "DEJE".equals(process))) {
                                    addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。",
                                            "AdjustCheckDimMemValidator_5",
                                            "fi-bcm-business", new Object[0]));
                                    continue;
                                }
                            } else if (!dimTree.isLeaf()) {
                                addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s",
                                        "AdjustCheckDimMemValidator_6",
                                        "fi-bcm-business", new Object[0]),
                                        dim.getName(), dimTree.getName()));
                                continue;
                            }
                            if ("Entity".equals(dim.getNumber())) {
                                // 组织维度
                                if (relaProcess) {
                                    // The merge node is resolved in the Entity dimension tree; if
                                    // it cannot be found, the containment check is skipped.
                                    Long mergeId = rowData.getBaseDataId("merge");
                                    IDNumberTreeNode mergeTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), mergeId);
                                    // Containment is tested on the long number with "!" on both
                                    // sides of the merge number. For example, merge "M1" matches
                                    // entity long number "R!M1!E1" but not "R!M2!E1".
                                    if (mergeTree != null && !IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree) &&
                                            !dimTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {
                                        addRowErrorMsg(rowData, String.format(ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。",
                                                "AdjustCheckDimMemValidator_4",
                                                "fi-bcm-business", new Object[0]),
                                                rowData.getString("entity.longnumber"), mergeTree.getLongNumber()));
                                        continue;
                                    }
                                }
                            } else if ("Account".equals(dim.getNumber())) {
                                // 科目维度
                                if (Boolean.TRUE.equals(ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class,
                                        false))) {
                                    addRowErrorMsg(rowData, calAcctTextMessage());
                                    continue;
                                }
                                // The datatype property is mapped to the enum by index; text, date
                                // and enum accounts are rejected.
                                DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
                                if (DataTypeEnum.TXT == accountType
                                        || DataTypeEnum.DATETP == accountType
                                        || DataTypeEnum.ENUMTP == accountType) {
                                    addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可进行操作。",
                                            "AdjustCopyOperation_3",
                                            "fi-bcm-business", new Object[0]),
                                            dimTree.getNumber(), accountType.getName()));
                                    continue;
                                }
                                // An account whose drcrdirect equals the NONE index is rejected.
                                // Only an account that passes every check up to here goes on to
                                // the validity check, which adds its own message.
                                if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                                    addRowErrorMsg(rowData, acctDirectTextmessage());
                                    continue;
                                }
                                // 科目有效性
                                if (!checkAccountDimVal(dimTree.getId(), rowData)) {
                                }
                            } else if ("MyCompany".equals(dim.getNumber()) && SystemVarsEnum.isDimVars(dimTree.getNumber())) {
                                // A MyCompany member that is a system variable is rejected; this
                                // branch ends the checks for that dimension.
                                addRowErrorMsg(rowData, String.format(varTestMessage(), dim.getName()));
                            }
                        }
                    }
                }
        );
    }


    /**
     * 对 科目有效性的检查 科目成员设置的哪些维度可以录入的校验
     *
     * @param rowData
     * @return
     */
    private boolean checkAccountDimVal(Long accId, IDynamicObjectModel rowData) {
        // Maps each dimension that the account restricts to the member numbers it allows. The ids
        // are converted to numbers through the cache so the row's member can be compared by
        // number.
        Map<String, Set<String>> accResult = new HashMap<>(16);

        // 科目设置有效性数据
        Map<String, Set<Long>> acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, _ctx().getModelId());
        // Null or empty settings mean the account has no restrictions, so the method returns true.
        if (acc != null && !acc.isEmpty()) {
            acc.forEach((dimNum, ids) -> accResult.put(dimNum, ids.stream()
                    .map(id -> BcmThreadCache.findNodeById(_ctx().getModelNum(), dimNum, id).getNumber())
                    .collect(Collectors.toSet()))
            );
        }

        // 参数有效性校验
        if (!accResult.isEmpty()) {
            Set<String> noCheckDimSet = new HashSet<>(16);

            // Maps each scheme dimension number to this row's member id. Collectors.toMap throws
            // IllegalStateException if two dimensions share a number.
            Map<String, Long> dimMemMap = _ctx().getSctx().getDimensions().stream().collect(
                    Collectors.toMap(Dimension::getNumber, dim -> rowData.getBaseDataId(dim.getFieldmapped())));

            for (Map.Entry<String, Set<String>> entry : accResult.entrySet()) {
                String dimNum = entry.getKey();
                Long memId = dimMemMap.get(dimNum);
                IDNumberTreeNode memNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), dimNum, memId);
                // A row member that cannot be resolved is not compared.
                if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                // For example, if the account allows members {"C1","C2"} on a dimension and the
                // row holds "C3", that dimension's name is collected.
                if (!entry.getValue().contains(memNode.getNumber())) {
                    noCheckDimSet.add(_ctx().getSctx().getDimensionByNumber(dimNum).getName());
                }
            }
            if (!noCheckDimSet.isEmpty()) {
                // All mismatching dimension names go into one message, using the set's string
                // form.
                addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%s下的维度成员不符合科目有效性设置，请检查。",
                        "AdjustCheckDimMemValidator_0",
                        "fi-bcm-business", new Object[0]),
                        noCheckDimSet));

                noCheckDimSet.clear();
                return false;
            }
        }
        return true;
    }

    /**
     * 提示信息：请检查科目是否存在借贷算法。
     */
    public static String acctDirectTextmessage() {
        // Fixed text with no placeholders.
        return ResManager.loadKDString("请检查科目是否存在借贷算法。",
                "AdjustCheckDimMemValidator_2",
                "fi-bcm-business", new Object[0]);
    }

    /***
     * 提示信息：包含计算类科目，请检查。
     * */
    public static String calAcctTextMessage() {
        return ResManager.loadKDString("包含计算类科目，请检查。",
                "AdjustCheckDimMemValidator_1",
                "fi-bcm-business", new Object[0]);
    }

    /***
     * 提示信息：%s下的维度成员不能为标签类成员，请检查。
     * */
    public static String labelTextMessage() {
        // Template with one %s, which the caller fills with the dimension name.
        return ResManager.loadKDString("%s下的维度成员不能为标签类成员，请检查。",
                "AdjustCheckDimMemValidator_3",
                "fi-bcm-business", new Object[0]);
    }

    /***
     * 提示信息：%s下的维度成员不能为系统变量成员，请检查。
     * */
    public static String varTestMessage() {
        // Template with one %s for the dimension name; used for MyCompany system-variable members.
        return ResManager.loadKDString("%s下的维度成员不能为系统变量成员，请检查。",
                "AdjustCheckDimMemValidator_7",
                "fi-bcm-business", new Object[0]);
    }
}
