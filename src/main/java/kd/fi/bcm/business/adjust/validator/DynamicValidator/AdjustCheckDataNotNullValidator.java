package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Checks that the rows of each head are complete: a default-currency row has a member (not the
 * dimension's root) in every dimension, and the amounts of a row are either all zero or carry one
 * side (debit or credit) with its sum; for a multi-currency head, converted amounts need amounts
 * before conversion and, when both are there, a rate. A row gets at most one of the two messages.
 */
public class AdjustCheckDataNotNullValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        adjustDataList.forEach(rowData -> {
            if (needCheck(rowData) && checkDimensionMemNotNull(rowData)) {
                checkBigDecimalValNotNull(adjust, rowData);
            }
        });
    }

    private boolean checkDimensionMemNotNull(DynamicObject rowData) {
        if (!rowData.getBoolean("isdefaultcurrency")) {
            return true;
        }
        Set<String> emptyDimensionSet = new LinkedHashSet<>(16);
        for (Dimension dim : getCtx().getSctx().getDimensions()) {
            IDNumberTreeNode memNode = BcmThreadCache.findNodeById(getModelNum(), dim.getNumber(),
                    DynUtils.getBaseId(getValidatorKey(), rowData, dim.getFieldmapped()));
            if (IDNumberTreeNode.NotFoundTreeNode == memNode || null == memNode.getParent()) {
                emptyDimensionSet.add(dim.getName());
            }
        }
        if (!emptyDimensionSet.isEmpty()) {
            addRowErrorMsg(rowData, String.format(ResManager.loadKDString("请检查以下维度“%s”成员是否为空。",
                    "AdjustCheckDataNotNullValidator_1", "fi-bcm-business", new Object[0]), emptyDimensionSet));
            return false;
        }
        return true;
    }

    private boolean checkBigDecimalValNotNull(DynamicObject adjust, DynamicObject rowData) {
        if (String.valueOf(AdjustEntryRowTypeEnum.RATE_DIFF.getValue()).equals(rowData.getString("entryrowtype"))) {
            return true;
        }
        boolean isDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("debit"));
        boolean isCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("credit"));
        boolean isSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("summoney"));
        // one side with its sum, or nothing at all
        boolean isNotEmpty = (isDValueEmpty ^ isCValueEmpty) && !isSumValueEmpty;
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        boolean isUse;
        if (adjust.getBoolean("multiplecurrency")) {
            boolean isRateValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("rate"));
            boolean isCvtBefDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforedebit"));
            boolean isCvtBefCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforecredit"));
            boolean isCvtBefSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforesummoney"));
            boolean cvtBeforeNotEmpty = (isCvtBefCValueEmpty ^ isCvtBefDValueEmpty) && !isCvtBefSumValueEmpty;
            boolean cvtBeforeAllEmpty = isCvtBefCValueEmpty && isCvtBefDValueEmpty && isCvtBefSumValueEmpty;
            // converted amounts need amounts before conversion; both need a rate
            isUse = (isNotEmpty || isAllEmpty) && (!cvtBeforeAllEmpty || !isNotEmpty)
                    && (!cvtBeforeNotEmpty || !isNotEmpty || !isRateValueEmpty);
        } else {
            isUse = isNotEmpty || isAllEmpty;
        }
        if (!isUse) {
            addRowErrorMsg(rowData, ResManager.loadKDString("金额数据不完整，请检查。", "AdjustCheckDataNotNullValidator_0",
                    "fi-bcm-business", new Object[0]));
        }
        return isUse;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataNotNullValidator";
    }
}
