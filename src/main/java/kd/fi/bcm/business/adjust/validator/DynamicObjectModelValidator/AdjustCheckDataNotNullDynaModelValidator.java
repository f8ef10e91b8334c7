/*
 * Checks each adjustment entry row that the inherited needCheck accepts, first for missing
 * dimension members and then for incomplete amounts, and reports failures through addRowErrorMsg.
 * validateSingle receives the header model and its rows. The dimension check applies only to rows
 * flagged isdefaultcurrency. The amount check skips rate-difference rows and, when the header is
 * multi-currency, also compares pre-conversion amounts and the rate.
 */
package kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

/**
 * entry DynamicObject -> IDynamicObjectModel
 *
 */
public class AdjustCheckDataNotNullDynaModelValidator extends AbstractDynamicModelValidator{

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        adjustDataList.forEach(rowData -> {

            if (needCheck(rowData)) {
                // The && short-circuits, so the amount check runs only when the dimension check
                // passes and a row gets at most one of the two messages.
                int i = checkDimensionMemNotNull(rowData) && checkBigDecimalValNotNull(adjust, rowData) ? 1 : 0;
            }
        });
    }

    /**
     * 对 借方金额/贷方金额/金额/折算前借方金额/折算前贷方金额/折算前金额/汇率 不为空
     *
     * @param rowData
     */
    private boolean checkBigDecimalValNotNull(IDynamicObjectModel adjust, IDynamicObjectModel rowData) {
        // Rate-difference rows pass without any amount check.
        if (AdjustEntryRowTypeEnum.RATE_DIFF.getValue().intValue() == rowData.getInt("entryrowtype")) {
            return true;
        }

        // 是否是多币体
        boolean isMutiCurrency = adjust.getBoolean("multiplecurrency");

        // Each flag is true when the amount counts as zero according to
        // AdjustOperationHelper.isZero.
        boolean isDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("debit"));
        boolean isCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("credit"));
        boolean isSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("summoney"));
        // 部分非0判断
        boolean isNotEmpty = (isDValueEmpty ^ isCValueEmpty) && !isSumValueEmpty;
        // 整体为0判断
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        // Overwritten in both branches below.
        boolean isUse = Boolean.TRUE;
        // 多币体
        if (isMutiCurrency) {
            // 汇率是否为空
            boolean isRateValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("rate"));
            // Both rules only apply when the converted amounts are partly non-zero; the
            // single-currency rule holds as well. For example, converted debit 100 with all
            // pre-conversion values 0 fails. Pre-conversion debit 50, sum 50 with rate 0 also
            // fails.
            boolean isCvtBefDValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforedebit"));
            boolean isCvtBefCValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforecredit"));
            boolean isCvtBefSumValueEmpty = AdjustOperationHelper.isZero(rowData.getBigDecimal("cvtbeforesummoney"));

            // 部分非0判断
            boolean cvtBeforeNotEmpty = (isCvtBefCValueEmpty ^ isCvtBefDValueEmpty) && !isCvtBefSumValueEmpty;
            // 折算前 整体为0判断
            boolean cvtBeforeAllEmpty = isCvtBefCValueEmpty && isCvtBefDValueEmpty && isCvtBefSumValueEmpty;
            // 折算后有值时，折算前不能全为0；折算前后都有值时，汇率不能为0
            isUse = (isNotEmpty || isAllEmpty) && (!cvtBeforeAllEmpty || !isNotEmpty)
                    && (!cvtBeforeNotEmpty || !isNotEmpty || !isRateValueEmpty);

        } else {
            // Single currency: the row must be a one-sided entry or all zero. For example, debit
            // 0, credit 0, sum 50 fails.
            isUse = isNotEmpty || isAllEmpty;
        }


        // The message is added once per failing row, whichever rule failed.
        if (!isUse) {
            addRowErrorMsg(rowData, ResManager.loadKDString("金额数据不完整，请检查。",
                    "AdjustCheckDataNotNullValidator_0",
                    "fi-bcm-business", new Object[0]));
        }
        return isUse;
    }


    /**
     * 对 维度成员 不为空
     *
     * @param rowData
     * @return
     */
    private boolean checkDimensionMemNotNull(IDynamicObjectModel rowData) {
        // 功能币非空判断
        if (rowData.getBoolean("isdefaultcurrency")) {
            // A set, so each dimension name appears once in the message even if repeated.
            Set<String> emptyDimensionSet = new HashSet<>(16);
            // 校验维度
            for (Dimension dim : _ctx().getSctx().getDimensions()) {
                // Every scheme dimension is checked using the member id stored in that dimension's
                // mapped field.
                IDNumberTreeNode memNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), dim.getNumber(), rowData.getBaseDataId(dim.getFieldmapped()));
                // A member id that does not resolve, or that resolves to a node with no parent,
                // counts as empty.
                if (IDNumberTreeNode.NotFoundTreeNode == memNode
                        || null == memNode.getParent()) {
                    emptyDimensionSet.add(dim.getName());
                }
            }

            // All empty dimensions are listed in a single message, using the set's string form.
            if (!emptyDimensionSet.isEmpty()) {
                addRowErrorMsg(rowData, String.format(ResManager.loadKDString("请检查以下维度“%s”成员是否为空。",
                        "AdjustCheckDataNotNullValidator_1",
                        "fi-bcm-business", new Object[0]), emptyDimensionSet));
                return false;
            }
        }
        // Rows not flagged isdefaultcurrency pass here unchecked.
        return true;
    }
}
