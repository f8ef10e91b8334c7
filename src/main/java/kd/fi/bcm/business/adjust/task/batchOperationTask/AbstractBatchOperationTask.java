package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;

/**
 * A batch operation on adjustment entries of one version. {@link #excute} runs
 * {@link #beforeDispose()}, loads the heads and their rows, runs the validators of
 * {@link #onAddValidators} (heads that fail are left out, their messages go to the record log),
 * then {@link #dispose} on the rest. The record log counts the heads and the successes and holds
 * the messages; it is written to its progress row at the end.
 */
public abstract class AbstractBatchOperationTask {

    /** Hands out new ids. */
    public static class IdDistributor {

        public long getLongId() {
            return GlobalIdUtil.genGlobalLongId();
        }
    }

    private final IdDistributor idDistributor = new IdDistributor();
    private AdjustOperationContext ctx;
    private AdjRecordLog recordLog = new AdjRecordLog();
    private Map<String, Object> userDefineParam = new HashMap<>(8);

    /**
     * Runs the operation on the heads with the ids, with the caller's parameters.
     *
     * @return the record of the run
     */
    public AdjRecordLog excute(AdjustOperationContext ctx, List<Long> pkids, Map<String, Object> userDefineParam) {
        this.ctx = ctx;
        if (userDefineParam != null) {
            this.userDefineParam = new HashMap<>(userDefineParam);
        }
        recordLog.setStatus("running");
        try {
            beforeDispose();
            // Whole heads and rows: the validators read their members and states, and a share clones every property.
            List<DynamicObject> adjustDys = new ArrayList<>(Arrays.asList(loadWhole("bcm_rptadjust",
                    new QFilter("id", "in", pkids).toArray(), null)));
            Map<Long, List<DynamicObject>> adjustDatas = Arrays.stream(loadWhole("bcm_rptadjustdata",
                    new QFilter("adjust", "in", pkids).toArray(), "groupnum,dseq"))
                    .collect(Collectors.groupingBy(d -> LongUtil.toLong(d.get("adjust_id")), HashMap::new, Collectors.toCollection(ArrayList::new)));
            adjustDys.forEach(adjust -> recordLog.addCount());
            beforeValidatorData(adjustDys, adjustDatas);
            AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validator = new AdjustValidatorExecute<>(ctx);
            validator.setAdjLog(recordLog);
            onAddValidators(validator);
            validator.excute(Pair.onePair(adjustDys, adjustDatas));
            if (!adjustDys.isEmpty()) {
                dispose(adjustDys, adjustDatas);
            }
            recordLog.setStatus("finish");
        } catch (RuntimeException e) {
            recordLog.setStatus("error");
            recordLog.addErrorMsg(String.valueOf(e.getMessage()));
            throw e;
        } finally {
            recordLog.update();
        }
        return recordLog;
    }

    private static DynamicObject[] loadWhole(String entity, QFilter[] filters, String orderBy) {
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1).toArray(new Object[0]);
        return BusinessDataServiceHelper.load(pks, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
    }

    /** Prepares the run, before anything is loaded; nothing by default. */
    protected void beforeDispose() {
    }

    /** Sees the loaded heads and rows before the validators; nothing by default. */
    void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
    }

    /** Validators run before the operation; none by default. */
    void onAddValidators(AdjustValidatorExecute validator) {
    }

    /** Handles the heads that passed the validators, with their rows by head id. */
    protected abstract void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDataMap);

    public AdjustOperationContext _ctx() {
        return ctx;
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserDefineParam(String key) {
        return (T) userDefineParam.get(key);
    }

    public IdDistributor getIdDistributor() {
        return idDistributor;
    }

    public AdjRecordLog getRecordLog() {
        return recordLog;
    }

    public void addWarnOper(String msg) {
        recordLog.addWarningMsg(msg);
    }

    public void addErrorOper(String msg) {
        recordLog.addErrorMsg(msg);
    }

    public void addSuccessCount() {
        recordLog.addSuccessCount();
    }
}
