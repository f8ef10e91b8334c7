package kd.fi.bcm.business.adjust.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;

/**
 * Runs validators on the data of an operation, in the order they were added, all reporting to
 * one result. A validator added with {@link #addOnlyWarningValidator} only warns. For adjustment
 * data (a pair of heads and their rows by head id) the result's success ids are the heads still in
 * the data after the last validator.
 *
 * @param <T> the data checked
 */
public class AdjustValidatorExecute<T> {

    private final AdjustOperationContext ctx;
    private final List<IValidator<T>> validators = new ArrayList<>(8);
    private OperationResult validateResult;
    private AdjRecordLog adjLog;

    public AdjustValidatorExecute(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    public AdjustValidatorExecute<T> addValidator(IValidator<T> validator) {
        validators.add(validator);
        return this;
    }

    public AdjustValidatorExecute<T> addOnlyWarningValidator(IValidator<T> validator) {
        validator.setOnlyWarning(Boolean.TRUE);
        validators.add(validator);
        return this;
    }

    /** The result the validators report to; a new one per run when none is set. */
    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public void setAdjLog(AdjRecordLog adjLog) {
        this.adjLog = adjLog;
    }

    /** Runs every validator on the data and returns the result they reported to. */
    public OperationResult excute(T checkData) {
        OperationResult op = validateResult == null ? new OperationResult() : validateResult;
        AdjRecordLog log = adjLog == null ? new AdjRecordLog() : adjLog;
        for (IValidator<T> validator : validators) {
            if (!Boolean.TRUE.equals(validator.isContinueValidate(checkData))) {
                continue;
            }
            validator.setCtx(ctx);
            validator.setCheckData(checkData);
            validator.setValidateResult(op);
            validator.setAdjLog(log);
            validator.validate();
        }
        if (checkData instanceof Pair && ((Pair<?, ?>) checkData).p1 instanceof List) {
            op.getSuccessPkIds().clear();
            for (Object head : (List<?>) ((Pair<?, ?>) checkData).p1) {
                if (head instanceof DynamicObject) {
                    op.getSuccessPkIds().add(((DynamicObject) head).getLong("id"));
                }
            }
        }
        return op;
    }
}
