/*
 * Validates common adjustment templates and reports problems against each template id. For each
 * template the common dimension members, except Year, Scenario and Period, are checked first. If
 * any is missing, the template gets a single error and its rows are skipped. Otherwise each entry
 * row merges those common members with its own spread dimension members into one map, and a chain
 * of protected checks examines that map, stopping at the first failing check. Row messages are
 * buffered in the temp log cache and turned into one error per template id at the end of validate,
 * after which the cache is cleared.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * description:
 * 通用模版校验
 **/
public class CommonCheckPaperTmplValidator extends AbstractValidator<List<CommonAdjustTemplateModel>> {

    @Override
    public void validate() {
        for (CommonAdjustTemplateModel tmpl : getCheckData()) {
            List<Dimension> dimensions = this._ctx().getSctx().getDimensions();
            //检查相关性(通用维)
            Set<String> comEtyDimSet = new HashSet<>(16);
            // Year, Scenario and Period are left out of the common map. On a duplicate
            // dimension number the first entry is kept, and a null member maps to 0. The peek
            // collects the names of dimensions whose member is null or no longer in the cache.
            Map<String, Long> comDimMap = tmpl.getCommDimensionEntries().stream()
                    .filter(com -> !"Year".equals(com.getDimension().getNumber()) && !"Scenario".equals(com.getDimension().getNumber()) && !"Period".equals(com.getDimension().getNumber()))
                    .peek(com -> {
                        // A member counts as missing when it is null or when the thread cache
                        // lookup returns NotFoundTreeNode. The null test comes first, so getId is
                        // never called on a null member.
                        if ((com.getMember() == null || BcmThreadCache.findNodeById(this._ctx().getModelNum(),
                                com.getDimension().getNumber(), com.getMember().getId()) == IDNumberTreeNode.NotFoundTreeNode)) {
                            comEtyDimSet.add(com.getDimension().getName());
                        }
                    })
                    .collect(Collectors.toMap(com -> com.getDimension().getNumber(),
                            com -> com.getMember() == null ? 0L : com.getMember().getId(), (v1, v2) -> v1));

            // Missing common members are reported once for the whole template, and continue moves
            // to the next template, so its spread rows are never examined.
            if (!comEtyDimSet.isEmpty()) {
                addMessage(tmpl.getId(), String.format(ResManager.loadKDString("通用维%s成员为空或者成员已被删除，请检查", "CommonCheckPaperTmplValidator_1", "fi-bcm-business")
                        , comEtyDimSet), ErrorLevel.Error);
                //通用行去校验有问题，直接去下一个模板的校验
                continue;
            }

            // sprEtyDimSet is shared by all rows of the template. It is cleared after each row
            // that reports it, so names from one row do not appear in the next row's message.
            Set<String> sprEtyDimSet = new HashSet<>(16);
            // Counts balance lines per group number. The map is created per template, so groups in
            // different templates are counted separately.
            Map<String, AtomicInteger> indexMap = new HashMap<>(16);
            for (CommonTemplateEntry commTmplEntry : tmpl.getEntries()) {
                // Each row works on a fresh copy of the common map, so one row's spread members
                // never leak into another row.
                Map<String, Long> dimMemMap = new HashMap<>(comDimMap);
                //校验维度的相关性
                for (SpreadDimensionEntry spreadDim : tmpl.getSpreadDimensionEntries()) {
                    //已经检查过的通用维就不需要检查了
                    if ("Year".equals(spreadDim.getDimension().getNumber()) || "Scenario".equals(spreadDim.getDimension().getNumber()) || "Period".equals(spreadDim.getDimension().getNumber())) {
                        // These dimensions are excluded from the common map as well, so they are
                        // never checked here.
                        continue;
                    }
                    IDNumberTreeNode memNode = BcmThreadCache.findNodeById(this._ctx().getModelNum(),
                            spreadDim.getDimension().getNumber(), LongUtil.toLong(commTmplEntry.getRowData().get(spreadDim.getDimension().getNumber())));
                    if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                        sprEtyDimSet.add(spreadDim.getDimension().getName());
                        // Puts a 0 placeholder for the missing member. The row is reported just
                        // below and skips the remaining checks.
                        dimMemMap.putIfAbsent(spreadDim.getDimension().getNumber(), 0L);
                    } else {
                        // computeIfAbsent keeps a common-dimension member already in the map, so
                        // the common value wins over the row's own value for the same dimension.
                        dimMemMap.computeIfAbsent(spreadDim.getDimension().getNumber(), k -> memNode.getId());
                    }
                }
                if (!sprEtyDimSet.isEmpty()) {
                    // The message is prefixed with the row number and names every dimension that
                    // failed on this row.
                    addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(commTmplEntry.getRow(), String.format(ResManager.loadKDString("以下维度%s成员为空或者成员已被删除，请检查", "CommonCheckPaperTmplValidator_2", "fi-bcm-business")
                            , sprEtyDimSet)));
                    sprEtyDimSet.clear();
                } else {
                    if (commTmplEntry.isBalanceLine()) {
                        Object objGroupNum = commTmplEntry.getRowData().get("groupnum");
                        // A missing group number falls back to the localized empty label, so every
                        // balance line without a group shares one bucket.
                        String groupNum = Optional.ofNullable(objGroupNum).orElseGet(() -> ResManager.loadKDString("空", "CommonCheckPaperTmplValidator_3", "fi-bcm-business")).toString();
                        // getAndIncrement returns the count before the increment. For rows in
                        // groups A, A, B, the first A sees 0 and passes, the second A sees 1 and
                        // is reported, and B sees 0.
                        if (indexMap.computeIfAbsent(groupNum, groupKey -> new AtomicInteger()).getAndIncrement() > 0) {
                            addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(commTmplEntry.getRow(), String.format(ResManager.loadKDString("分组 %s 只能出现一个平衡数", "CommonCheckPaperTmplValidator_4", "fi-bcm-business"), groupNum)));
                            // A duplicate balance line skips the dimension and account checks
                            // below.
                            continue;
                        }
                    }
                    // If the maps hold no Account key, accId is null, and it is passed to the
                    // account checks as it is.
                    Long accId = dimMemMap.get("Account");
                    // The checks run in this order and && short-circuits, so after the first
                    // failure only that check's message is logged for the row.
                    boolean result = checkDimLabel(tmpl, commTmplEntry.getRow(), dimMemMap)
                                    && checkAccountType(tmpl, commTmplEntry.getRow(), accId)
                                    && checkMycompanyVar(tmpl, commTmplEntry.getRow(), dimMemMap)
                                    && checkDimMemIsLeaf(tmpl, commTmplEntry.getRow(), dimMemMap)
                                    && checkAccountCalc(tmpl, commTmplEntry.getRow(), accId);

                }
            }
        }
        // Each template id's buffered row messages become one Error message.
        this.getTempLogCache().forEach((pkId, logs) ->
                this.addMessage(pkId, logs.toString(), ErrorLevel.Error));
        // Clearing keeps messages from this run out of the next validate call.
        this.getTempLogCache().clear();
    }

    @Override
    protected String getValidatorKey() {
        // The validator key is the simple class name.
        return CommonCheckPaperTmplValidator.class.getSimpleName();
    }

    /**
     * 标签检查
     * 校验维度成员类型为标签，不可用于操作
     */
    protected boolean checkDimLabel(CommonAdjustTemplateModel objAdjust, Integer rowNo, Map<String, Long> dimMemMap) {
        // Walks every model dimension. A dimension absent from the map gives a null member id to
        // the lookup. The first member stored as a label fails the row.
        for (Dimension dim : this._ctx().getSctx().getDimensions()) {
            Long membid = dimMemMap.get(dim.getNumber());
            IDNumberTreeNode dimTree = MemberReader.findMemberById(this._ctx().getModelNum(), dim.getMembermodel(), membid);
            if ((IDNumberTreeNode.NotFoundTreeNode != dimTree) && StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                addTempLogCache(objAdjust.getId(), AdjustOperationHelper.packRowPfix(rowNo, String.format(AdjustCheckDimMemValidator.labelTextMessage(), dim.getName())));
                return false;
            }
        }
        return true;
    }

    /**
     * 单位维变量检查
     * 校验我的公司是否为变量 、变量是否为标签
     */
    protected boolean checkMycompanyVar(CommonAdjustTemplateModel objAdjust, Integer rowNo, Map<String, Long> dimMemMap) {
        for (Dimension dim : this._ctx().getSctx().getDimensions()) {
            // Only the MyCompany dimension is inspected. Its member matters here only when it is a
            // system variable.
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(dim.getNumber())) {
                Long membid = dimMemMap.get(dim.getNumber());
                IDNumberTreeNode dimTree = MemberReader.findMemberById(this._ctx().getModelNum(), dim.getMembermodel(), membid);
                //判断是否为变量
                if (SystemVarsEnum.isDimVarsByNumber(dimTree.getNumber())) {
                    // The related-entity variable is resolved through the row's Entity id. It is
                    // mapped to the entity member's number, and then to the MyCompany member with
                    // that number. With no Entity or Entity 0, dimTree stays the variable node
                    // itself and goes on to the label test.
                    if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimTree.getNumber())) {
                        //获得组织
                        Long orgId = dimMemMap.getOrDefault(DimTypesEnum.ENTITY.getNumber(), 0L);
                        if (orgId != null && orgId != 0) {
                            dimTree = MemberReader.findMemberByNumber(this._ctx().getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(),
                                    MemberReader.findEntityMemberById(Long.valueOf(this._ctx().getModelId()), orgId).getNumber());
                        }
                    } else {
                        // Any variable other than the related entity is treated as unresolvable.
                        dimTree = IDNumberTreeNode.NotFoundTreeNode; // 我的公司维度中不支持其他变量
                    }

                    // A related entity with no matching MyCompany member fails the row.
                    if (IDNumberTreeNode.NotFoundTreeNode == dimTree) {
                        addTempLogCache(objAdjust.getId(), AdjustOperationHelper.packRowPfix(rowNo, String.format(AdjustCheckDimMemValidator.varTestMessage(), dim.getName())));
                        return false;
                    }
                    // The resolved MyCompany member also must not be a label.
                    if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                        addTempLogCache(objAdjust.getId(), AdjustOperationHelper.packRowPfix(rowNo, String.format(AdjustCheckDimMemValidator.labelTextMessage(), dim.getName())));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 科目检查
     * 校验科目的数据类型 、科目借贷方向
     * 当科目数据类型为文本、日期或枚举时，不能操作
     * 当科目借贷方向为不适用时，不可用
     */
    protected boolean checkAccountType(CommonAdjustTemplateModel objAdjust, Integer rowNo, Long accId) {
        // An account missing from the tree passes this check.
        IDNumberTreeNode accTree = MemberReader.findMemberById(this._ctx().getModelId(), "bcm_accountmembertree", accId);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
            // The datatype property holds an index string, which is mapped to the enum.
            DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) accTree.getProperty("datatype"));
            // Text, date and enum accounts cannot carry values, so the row fails.
            if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
                addTempLogCache(objAdjust.getId(), AdjustOperationHelper.packRowPfix(rowNo, ResManager.loadKDString("科目是%s成员，不可进行操作", "CommonCheckPaperTmplValidator_6", "fi-bcm-business", accountType.getName())));
                return false;
            }
            // An account whose debit/credit direction is NONE also fails the row.
            if (DrCRDirectEnum.NONE.getOIndex().equals(accTree.getProperty("drcrdirect"))) {
                addTempLogCache(objAdjust.getId(), AdjustOperationHelper.packRowPfix(rowNo, AdjustCheckDimMemValidator.acctDirectTextmessage()));
                return false;
            }
        }
        return true;
    }

    /**
     * 叶子维度成员检查
     * 维度成员为非明细，不可用于操作
     * DADJ和DEJE模板不可包含明细组织维
     */
    protected boolean checkDimMemIsLeaf(CommonAdjustTemplateModel objAdjust, Integer rowNo, Map<String, Long> dimMemMap) {
        // The process number decides whether a leaf Entity member is allowed.
        String processNum = objAdjust.getProcess();
        for (Map.Entry<String, Long> entry : dimMemMap.entrySet()) {
            // Iterates the merged common and spread members. The merge-node dimension is skipped.
            String dimNum = entry.getKey();
            //不考虑合并维
            if ("bcm_mergenode".equals(dimNum))
                continue;
            // The member tree entity is derived from the dimension number, not from the Dimension
            // object.
            IDNumberTreeNode dimTree = MemberReader.findMemberById(this._ctx().getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), entry.getValue());
            // Unknown members are skipped here, since missing members were already reported in
            // validate.
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                continue;
            }
            //明细成员：DADJ和DEJE下不能有明细组织
            if (dimTree.isLeaf()) {
                // A leaf Entity member fails only under DADJ or DEJE. Leaf members of other
                // dimensions always pass.
                if ("Entity".equals(dimNum) && ("DADJ".equals(processNum) || "DEJE".equals(processNum))) {
                    addTempLogCache(objAdjust.getId(), AdjustOperationHelper.packRowPfix(rowNo, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查", "CommonCheckPaperTmplValidator_7", "fi-bcm-business")));
                    return false;
                }
                continue;
            }
            //非明细成员：组织维度以外不允许
            if (!"Entity".equals(dimNum)) {
                // A non-leaf member fails for every dimension except Entity. For example, a parent
                // Account member fails, while a parent Entity member passes.
                addTempLogCache(objAdjust.getId(), AdjustOperationHelper.packRowPfix(rowNo, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "CommonCheckPaperTmplValidator_8", "fi-bcm-business"), dimNum, dimTree.getName())));
                return false;
            }
        }
        return true;
    }

    /**
     * 计算科目 不可用于录入，匹配规则的情况。
     */
    protected boolean checkAccountCalc(CommonAdjustTemplateModel objAdjust, Integer rowNo, Long accId) {
        IDNumberTreeNode accTree = MemberReader.findMemberById(this._ctx().getModelNum(), "bcm_accountmembertree", accId);
        // The iscaltype property marks a calculated account when its string form is "1" or "true".
        // Such an account fails the row.
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)
                && ("1".equals(accTree.getProperty("iscaltype").toString()) || "true".equals(accTree.getProperty("iscaltype").toString()))) {
            addTempLogCache(objAdjust.getId(), AdjustOperationHelper.packRowPfix(rowNo, AdjustCheckDimMemValidator.calAcctTextMessage()));
            return false;
        }
        return true;
    }
}
