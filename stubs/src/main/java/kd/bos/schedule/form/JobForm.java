// Stands in for the host platform: dispatching a job runs its task at once, as its user, and keeps what it reported.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    /** What the tasks dispatched reported, by job id. */
    private static final Map<String, Map<String, Object>> RESULTS = new HashMap<>();

    private JobForm() {
    }

    public static void dispatch(JobFormInfo info, IFormView view) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(info.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
            RequestContext ctx = RequestContext.get();
            ctx.setCurrUserId(info.getJobInfo().getRunByUserId());
            task.execute(ctx, info.getJobInfo().getParams());
            RESULTS.put(info.getJobInfo().getId(), task.customData());
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /** What the task of the job reported. */
    public static Map<String, Object> result(String jobId) {
        return RESULTS.get(jobId);
    }
}
