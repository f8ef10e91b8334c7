package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.mc.AbstractMcExecuteService;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.ProgressStatusEnum;

/**
 * Runs one merge-console operation for each org of the context ("orgs": "id,number;id,number", else the context's
 * org), one after another, and closes each org's progress record ("progressIds": org id -> progress id) when its
 * run ends.
 */
public abstract class AbstractMcDispatcher {

    /** A new executor of the operation for one org. */
    protected abstract AbstractMcExecuteService createExecuteService();

    /** Runs the operation on a thread of its own and returns at once. */
    public void dispatchService(ExecuteContext ctx) {
        ThreadPoolService.runInThread(() -> doDispatchService(ctx));
    }

    /** Runs the operation for every org and returns when all are done. */
    public void doDispatchService(ExecuteContext ctx) {
        Map<Long, Long> progressIds = ctx.get("progressIds");
        for (SimpleItem org : getOrgs(ctx)) {
            Long progressId = progressIds == null ? null : progressIds.get(org.getId());
            if (progressId != null && AbortThreadHelper.isAbortMergerProcess(progressId)) {
                closeProgress(progressId, ProgressStatusEnum.TERMINATION);
                continue;
            }
            createExecuteService().executeService(ctx.copyForOrg(org));
            if (progressId != null) {
                closeProgress(progressId, ProgressStatusEnum.SUCCESS);
            }
        }
    }

    static List<SimpleItem> getOrgs(ExecuteContext ctx) {
        String orgs = ctx.get("orgs");
        if (orgs == null || orgs.isEmpty()) {
            return ctx.getOrg() == null ? Collections.emptyList() : Collections.singletonList(ctx.getOrg());
        }
        List<SimpleItem> items = new ArrayList<>();
        for (String org : orgs.split(";")) {
            String[] idNumber = org.split(",", 2);
            items.add(SimpleItem.newOne(Long.valueOf(idNumber[0]), idNumber[1]));
        }
        return items;
    }

    static void closeProgress(long progressId, ProgressStatusEnum status) {
        DynamicObject progress = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        if (progress == null) {
            return;
        }
        progress.set("fstatus", status.getCode());
        progress.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{progress});
    }
}
