/*
 * Serves as the base for tasks that run batch work for one organization. It holds a cloned
 * operation context, the batch parameters, the organization tree node and a shared log. Subclasses
 * implement excute() and wrap their work in tryLock, which runs it under a distributed lock whose
 * name is the encrypted key. The entity member is looked up from the model id and tree node id on
 * the first getOrgNode call and then cached.
 */
package kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask;

import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 按组织批量执行任务
 * 
 */
public abstract class AbstractOrgTask {
    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
    /**
     * Evaluates to 36000 and is passed as the wait argument to DLock.tryLock.
     */
    private static final Long LOCKTIME = 3600 * 10L;
    private final AdjustOperationContext ctx;
    private final AdjustBatchCreateParam param;
    private final OrgTreeNode orgTreeNode;

    private IDNumberTreeNode orgNode;

    private final AdjRecordLog log;

    protected AbstractOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode orgTreeNode, final AdjRecordLog log) {
        // The task works on its own clone of the context rather than on the caller's instance.
        this.ctx = (AdjustOperationContext) ctx.clone();
        this.param = param;
        this.orgTreeNode = orgTreeNode;
        this.log = log;
    }

    protected AdjustOperationContext getCtx() {
        return ctx;
    }

    protected AdjustBatchCreateParam getParam() {
        return param;
    }

    protected OrgTreeNode getOrgTreeNode() {
        return orgTreeNode;
    }

    protected IDNumberTreeNode getOrgNode() {
        // The result may be null when no member matches, and DetailOrgTask checks for that case.
        if (orgNode == null) {
            orgNode = MemberReader.findEntityMemberById(Long.valueOf(this.ctx.getModelId()), LongUtil.toLong(getOrgTreeNode().getId()));
        }
        return orgNode;
    }

    protected AdjRecordLog getLog() {
        return log;
    }

    public abstract void excute();


    protected void tryLock(String key, Consumer<String> func) {
        try (DLock lock = DLock.create(encrypt.ecode(key));) {
            // When the lock is not obtained within the wait time, func is not run and no signal
            // reaches the caller.
            if (lock.tryLock(LOCKTIME)) {
                try {
                    func.accept(key);
                } finally {
                    lock.unlock();
                }
            }
        }
    }
}
