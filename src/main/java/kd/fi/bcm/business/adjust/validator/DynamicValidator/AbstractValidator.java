package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * A validator of adjustment entries: the data is the list of heads ({@code bcm_rptadjust}) and
 * their rows ({@code bcm_rptadjustdata}) by head id. {@link #validate()} runs
 * {@link #beforeValidate()} once, then {@link #validateSingle} per head; a head that got an error
 * (on itself or on one of its rows) is taken out of the data with its rows, unless the validator
 * only warns. The operation type is the context's user object {@value #OPERATION_TYPE_KEY}
 * (an {@link AdjustOperTypeEnum}); none when the check is called from an api.
 */
public abstract class AbstractValidator
        extends kd.fi.bcm.business.adjust.validator.AbstractValidator<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> {

    /** The context's user object holding the operation type. */
    public static final String OPERATION_TYPE_KEY = "operationType";

    private final Set<Long> errorPkIds = new HashSet<>(16);

    @Override
    public void validate() {
        if (getCheckData() == null || getAdjustDys() == null || getAdjustDys().isEmpty()) {
            return;
        }
        errorPkIds.clear();
        beforeValidate();
        for (DynamicObject adjust : getAdjustDys()) {
            validateSingle(adjust, getAdjustDatas() == null ? Collections.emptyList()
                    : getAdjustDatas().getOrDefault(adjust.getLong("id"), Collections.emptyList()));
        }
        if (!isOnlyWarning() && !errorPkIds.isEmpty()) {
            getAdjustDys().removeIf(adjust -> errorPkIds.contains(adjust.getLong("id")));
            if (getAdjustDatas() != null) {
                errorPkIds.forEach(getAdjustDatas()::remove);
            }
        }
    }

    @Override
    public Boolean isContinueValidate(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
        return checkData != null && checkData.p1 != null && !checkData.p1.isEmpty();
    }

    /** Prepares what the checks of the single heads share; nothing by default. */
    protected void beforeValidate() {
    }

    /** Checks one head with its rows. */
    protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList);

    @Override
    protected String getValidatorKey() {
        return getClass().getName();
    }

    /** An error of the head: its number and the message. */
    protected void addErrorMessage(DynamicObject adjust, String msg) {
        long pkId = adjust.getLong("id");
        String number = adjust.containsProperty("number") ? adjust.getString("number") : null;
        addMessage(pkId, number == null || number.isEmpty() ? msg : number + " : " + msg, ErrorLevel.Error);
        errorPkIds.add(pkId);
    }

    /** An error of one row, reported on its head with the row's group number and sequence. */
    protected void addRowErrorMsg(DynamicObject rowData, String msg) {
        long pkId = DynUtils.getBaseId(getValidatorKey(), rowData, "adjust");
        String row = String.format(ResManager.loadKDString("分组号%1$s序号%2$s：%3$s", "AbstractValidator_0", "fi-bcm-business", new Object[0]),
                rowData.getString("groupnum"), rowData.getString("dseq"), msg);
        addMessage(pkId, row, ErrorLevel.Error);
        errorPkIds.add(pkId);
    }

    /**
     * Whether a row is checked: rows generated from other rows (by linkage, or as a rate
     * difference) follow their source rows and are not.
     */
    protected boolean needCheck(DynamicObject rowData) {
        if (rowData.containsProperty("entrysource")
                && EntrySourceEnum.getLinkListToString().contains(String.valueOf(rowData.getInt("entrysource")))) {
            return false;
        }
        return !(rowData.containsProperty("entryrowtype")
                && String.valueOf(AdjustEntryRowTypeEnum.RATE_DIFF.getValue()).equals(rowData.getString("entryrowtype")));
    }

    public AdjustOperationContext getCtx() {
        return _ctx();
    }

    public long getModelId() {
        return getCtx().getModelId();
    }

    public String getModelNum() {
        return getCtx().getModelNum();
    }

    public List<DynamicObject> getAdjustDys() {
        return getCheckData().p1;
    }

    public Map<Long, List<DynamicObject>> getAdjustDatas() {
        return getCheckData().p2;
    }

    /** The operation the check runs for, null when it is called from an api. */
    public AdjustOperTypeEnum getOperationType() {
        return getCtx().getUserObject(OPERATION_TYPE_KEY, () -> null);
    }

    /** The key of the operation ({@code audit}, {@code delete}, ...), null when called from an api. */
    public String getOperationKey() {
        AdjustOperTypeEnum type = getOperationType();
        return type == null ? null : type.getOperation();
    }
}
