package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;

/**
 * The one-key merge run level by level (model parameter isNewDispatcher): the orgs of the deepest level run in
 * parallel, then the level above, up to the starting org.
 */
public class CslService2Dispatcher extends CslServiceDispatcher {

    @Override
    public void dispatchService(ExecuteContext ctx) {
        List<List<OrgNode>> levels = new ArrayList<>();
        List<OrgNode> level = Collections.singletonList(buildTree(ctx));
        while (!level.isEmpty()) {
            levels.add(level);
            level = level(level);
        }
        Collections.reverse(levels);
        boolean aborted = false;
        for (List<OrgNode> nodes : levels) {
            @SuppressWarnings("unchecked")
            Callable<Boolean>[] tasks = nodes.stream().map(n -> (Callable<Boolean>) () -> runOrg(ctx, n)).toArray(Callable[]::new);
            for (Object result : ThreadPoolService.runInWaiting4Thread(tasks)) {
                aborted |= Boolean.TRUE.equals(result);
            }
            if (aborted) {
                break;
            }
        }
        finish(ctx, aborted);
    }
}
