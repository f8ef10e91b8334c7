package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * An operation on adjustment entries chosen by id. {@link #excute()} loads the heads
 * ({@code bcm_rptadjust}) and their rows ({@code bcm_rptadjustdata}) with the fields of
 * {@link #onPrepareQueryParam} (every field unless the operation names a load type there), locks the heads when the mutex is open (a head held by another
 * operation is refused), runs the validators of {@link #onAddValidators} (heads that fail are left
 * out), then {@link #beforeExcute()}, {@link #dealAdjustDatas} per head and {@link #afterExcute()}.
 * The validators' context is the version named by {@link #createRecordParam()}.
 */
public abstract class AbstractAdjustOperation {

    protected final AdjustOperationContext actx;
    private final List<Long> pkids;
    private final OperationResult operationResult = new OperationResult();
    private final AdjRecordLog recordLog = new AdjRecordLog();
    private final Map<Long, String> adjustNumbers = new HashMap<>();
    private final AdjustOperQueryParam queryParam = new AdjustOperQueryParam();
    private String originalSign;
    private boolean openMutex = false;

    protected AbstractAdjustOperation(Long modelId, List<Long> pkids) {
        this.actx = new AdjustOperationContext(modelId, 0L, 0L, 0L);
        this.pkids = pkids == null ? new ArrayList<>() : new ArrayList<>(pkids);
    }

    public OperationResult excute() {
        onPrepareQueryParam(queryParam);
        operationResult.setBillCount(pkids.size());
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);
        List<Long> ids = new ArrayList<>(pkids);
        try {
            if (openMutex && !ids.isEmpty()) {
                ids.forEach(id -> locker.addPreparedLockKey(String.valueOf(id), getOperationType().getName()));
                locker.batchRequest().forEach((key, locked) -> {
                    if (!locked) {
                        long id = Long.parseLong(key);
                        ids.remove(id);
                        addErrorOper("", id, ResManager.loadKDString("分录正在被其他操作占用，请稍后再试。", "AbstractAdjustOperation_0", "fi-bcm-business", new Object[0]));
                    }
                });
            }
            List<DynamicObject> adjustDys = ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(
                    BusinessDataServiceHelper.load("bcm_rptadjust", queryParam.getAdjustFieldStr(), new QFilter("id", "in", ids).toArray())));
            Map<Long, List<DynamicObject>> adjustDatas = ids.isEmpty() ? new HashMap<>() : Arrays.stream(
                    BusinessDataServiceHelper.load("bcm_rptadjustdata", queryParam.getEntryFieldStr(), new QFilter("adjust", "in", ids).toArray(), "groupnum,dseq"))
                    .collect(Collectors.groupingBy(d -> LongUtil.toLong(d.get("adjust_id")), HashMap::new, Collectors.toCollection(ArrayList::new)));
            adjustDys.forEach(adjust -> adjustNumbers.put(adjust.getLong("id"), adjust.getString("number")));
            beforeValidatorData(adjustDys, adjustDatas);

            AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> e = new AdjustValidatorExecute<>(createValidatorCtx());
            e.getCtx().addUserObject(AbstractValidator.OPERATION_TYPE_KEY, getOperationType());
            e.setValidateResult(operationResult);
            e.setAdjLog(recordLog);
            onAddValidators(e);
            e.excute(Pair.onePair(adjustDys, adjustDatas));
            operationResult.getSuccessPkIds().clear();

            beforeExcute();
            for (DynamicObject adjustDy : adjustDys) {
                dealAdjustDatas(adjustDy, adjustDatas.getOrDefault(adjustDy.getLong("id"), Collections.emptyList()));
            }
            afterExcute();
        } finally {
            locker.batchRelease();
        }
        recordLog.setSuccessConut(operationResult.getSuccessPkIds().size());
        return operationResult;
    }

    /** The context the validators run in: the model with the scenario, year and period of the record param. */
    private AdjustOperationContext createValidatorCtx() {
        Map<String, Object> param = createRecordParam();
        AdjustOperationContext ctx = new AdjustOperationContext(getModelId(), LongUtil.toLong(param.get("scenario")),
                LongUtil.toLong(param.get("year")), LongUtil.toLong(param.get("period")));
        ctx.setCslId(actx.getCslId());
        return ctx;
    }

    /** The fields read; the head's number, status, version and org and the rows' members by default. */
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        queryParam.addAdjustField("number");
        queryParam.addAdjustField("status");
        queryParam.addAdjustField("belongorg");
        queryParam.addEntryField("groupnum");
        queryParam.addEntryField("dseq");
    }

    /** Validators run before the operation; none by default. */
    protected void onAddValidators(AdjustValidatorExecute e) {
    }

    /** Sees the loaded heads and rows before the validators. */
    protected void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
    }

    protected abstract void beforeExcute();

    /** Handles one head that passed the validators, with its rows. */
    protected abstract void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustDatas);

    protected abstract void afterExcute();

    /** The version the operation works in: model, scenario, year and period. */
    protected abstract Map<String, Object> createRecordParam();

    protected abstract AdjustOperTypeEnum getOperationType();

    public void addSuccessOper(long pkId) {
        if (!operationResult.getSuccessPkIds().contains(pkId)) {
            operationResult.getSuccessPkIds().add(pkId);
        }
        recordLog.addCount();
    }

    public void addWarnOper(String number, long pkId, String msg) {
        addOper(number, pkId, msg, ErrorLevel.Warning);
        recordLog.addWarningMsg(msg);
    }

    /** An error of the head: it is no longer among the successes. */
    public void addErrorOper(String number, long pkId, String msg) {
        addOper(number, pkId, msg, ErrorLevel.Error);
        operationResult.getSuccessPkIds().remove((Object) pkId);
        recordLog.addErrorMsg(msg);
    }

    private void addOper(String number, long pkId, String msg, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(level.name());
        info.setTitle(getOperationType().getName());
        info.setPkValue(pkId);
        info.setMessage(number == null || number.isEmpty() ? msg : number + " : " + msg);
        operationResult.addErrorInfo(info);
    }

    public long getModelId() {
        return actx.getModelId();
    }

    public String getModelNum() {
        return actx.getModelNum();
    }

    public List<Long> getPkids() {
        return pkids;
    }

    /** The numbers of the loaded heads by id, as they stood before the operation. */
    public Map<Long, String> getAdjustNumbers() {
        return adjustNumbers;
    }

    public AdjustOperQueryParam getQueryParam() {
        return queryParam;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public AdjRecordLog getRecordLog() {
        return recordLog;
    }

    /** What started the operation (a caller's mark), null when none. */
    public String getOriginalSign() {
        return originalSign;
    }

    public void setOriginalSign(String originalSign) {
        this.originalSign = originalSign;
    }

    /** Whether the heads are locked against other operations while this one runs. */
    public void setOpenMutex(boolean openMutex) {
        this.openMutex = openMutex;
    }
}
