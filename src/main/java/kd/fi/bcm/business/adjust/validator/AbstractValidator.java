/*
 * Base for validators that keep the data to check, an adjustment context, an operation result and
 * an adjustment record log, each injected through a setter before validate runs. Subclasses report
 * problems through addMessage, which builds an error entry titled with the subclass's validator
 * key. It then writes that entry to the log as a warning or an error and appends it to the
 * operation result. getOp and getLog create an empty result or log when none was set, so messages
 * are never lost to a null. A separate per-primary-key cache collects import log lines through
 * addTempLogCache.
 */
package kd.fi.bcm.business.adjust.validator;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * 校验基类
 *
 * @param <T> 待校验数据类型
 */
public abstract class AbstractValidator<T> implements IValidator<T> {

    /**
     * Keyed by row primary key; each list holds that row's import log lines in the order they were
     * added.
     */
    private final Map<Long, List<ImportLogger.ImportLog>> tempLogCache = new HashMap<>(16);
    private AdjustOperationContext _ctx;
    private OperationResult op;
    private T checkData;
    private AdjRecordLog log;
    // 是否只检查告警错误
    private boolean isOnlyWarning = false;

    /**
     * Default does nothing; subclasses override it to run their checks.
     */
    @Override
    public void validate() {
    }

    @Override
    public void setCheckData(T checkData) {
        this.checkData = checkData;
    }

    public T getCheckData() {
        return this.checkData;
    }

    @Override
    public void setCtx(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    public AdjustOperationContext _ctx() {
        return this._ctx;
    }

    @Override
    public void setValidateResult(OperationResult op) {
        this.op = op;
    }

    public OperationResult getOp() {
        // If setValidateResult was never called, a new result owned by this validator is created
        // here and kept for later calls.
        if (op == null) {
            op = new OperationResult();
        }
        return op;
    }

    @Override
    public void setAdjLog(AdjRecordLog log) {
        this.log = log;
    }

    public AdjRecordLog getLog() {
        // Same lazy creation as getOp, so addMessage can log without a prior setAdjLog.
        if (log == null) {
            log = new AdjRecordLog();
        }
        return log;
    }

    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {
        this.isOnlyWarning = isOnlyWarning;
    }

    @Override
    public Boolean isOnlyWarning() {
        return isOnlyWarning;
    }

    /**
     * 校验结果操作日志 和错误信息填充
     *
     * @param pkId
     * @param content
     * @param errorLevel
     */
    protected void addMessage(long pkId, String content, ErrorLevel errorLevel) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(errorLevel.name());
        info.setTitle(getValidatorKey());
        info.setMessage(content);
        // 如果是告警 or 运行操作的是检查操作（告警级别的日志即可）
        if (ErrorLevel.Warning == errorLevel || isOnlyWarning()) {
            getLog().addWarningMsg(info.getMessage());
        } else {
            // 如果是错误日志 增加错误日志标记
            info.setPkValue(pkId);
            getLog().addErrorMsg(info.getMessage());
        }
        getOp().addErrorInfo(info);
    }

    public Map<Long, List<ImportLogger.ImportLog>> getTempLogCache() {
        return this.tempLogCache;
    }

    /**
     * 当前行的操作日志
     *
     * @param pkId
     * @param content
     */
    protected void addTempLogCache(long pkId, String content) {
        // computeIfAbsent creates the list on the first message for a pkId; later messages for the
        // same pkId are appended to it.
        this.getTempLogCache().computeIfAbsent(pkId, key -> Lists.newArrayList()).add(new ImportLogger.ImportLog(content));
    }

    /**
     * 获取校验键值 校验结果操作日志添加
     *
     * @return
     */
    protected abstract String getValidatorKey();
}
