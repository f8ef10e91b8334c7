package kd.fi.bcm.business.adjust.validator;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * A check that {@link AdjustValidatorExecute} runs on the data of an operation. The executor hands
 * it the context, the data, the result its messages go to and the record log, then calls
 * {@link #validate()}. A validator may take failing items out of the data so that later
 * validators and the operation no longer see them.
 *
 * @param <T> the data checked
 */
public interface IValidator<T> {

    void validate();

    void setCheckData(T checkData);

    void setCtx(AdjustOperationContext ctx);

    void setValidateResult(OperationResult op);

    void setAdjLog(AdjRecordLog log);

    /** Only warnings: messages are recorded as warnings and nothing is taken out of the data. */
    void setOnlyWarning(Boolean isOnlyWarning);

    Boolean isOnlyWarning();

    /** Whether this validator runs on the data as earlier validators left it; by default always. */
    default Boolean isContinueValidate(T checkData) {
        return Boolean.TRUE;
    }
}
