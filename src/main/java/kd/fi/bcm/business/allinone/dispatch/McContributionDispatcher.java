package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.mc.AbstractMcExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McContributionExecuteService;
import kd.fi.bcm.common.enums.ProgressStatusEnum;

/**
 * Runs the contribution of the org: the parent/child rules of each of its children, synchronously.
 */
public class McContributionDispatcher extends AbstractMcDispatcher {

    @Override
    protected AbstractMcExecuteService createExecuteService() {
        return new McContributionExecuteService();
    }

    @Override
    public void dispatchService(ExecuteContext ctx) {
        doDispatchService(ctx);
        closeProgress(ctx.getProgressId(), ProgressStatusEnum.SUCCESS);
    }
}
