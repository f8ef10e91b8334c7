/*
 * Starts the check task as a realtime background job for the current user and language, passing
 * the serialized contexts and a type. Dispatches it through a job form tied to the calling page,
 * which reports back to the plugin through the CHK_TASK close callback.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 勾稽检查任务
 */
public class ChkCheckTaskHelper {

    /**
     * Close-callback action id the plugin receives when the job form closes.
     */
    public static final String CHK_TASK = "chkTask";

    public static void createTask(AbstractFormPlugin plugin, List<CalContext> contexts, int type) {
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setName(ResManager.loadKDString("勾稽检查", "ChkCheckTaskHelper_0", "fi-bcm-business"));
        jobInfo.setTaskClassname("kd.fi.bcm.business.chkcheck.task.ChkCheckTask");
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        // Contexts are sent as a byte-serialized value under "ctxs", with type under "type", for
        // the task class to read.
        params.put("ctxs", ObjectSerialUtil.toByteSerialized(contexts));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, CHK_TASK);
        clientJobInfo.setCloseCallBack(closeCallBack);
        // Timeout value set on the job form.
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);

    }
}
