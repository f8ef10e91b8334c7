/*
 * Runs ChkCheckServiceHelper checks as a scheduled task. execute reports 10% progress, runs
 * doChkByType on the task parameters and sends the collected feedback map through
 * feedbackCustomdata. doChkByType reads "type" and a serialized context list. Types 1 and 2
 * serialize one check result into "result". Types 3 and 4 hand every context to a thread pool,
 * wait on a latch until all have finished, and report failures under "errorMsg".
 */
package kd.fi.bcm.business.chkcheck.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ChkCheckTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ChkCheckTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ResManager.loadKDString("执行勾稽检查中，请稍后。", "ChkCheckTask_0", "fi-bcm-business", new Object[0]);
        Map<String, Object> feedbackData = new HashMap<>();
        feedbackProgress(10);
        try {
            // 停止任务
            if (isStop()) {
                // If the scheduler has flagged this task to stop, stop() is called before any
                // check runs.
                stop();
            }
            // Failures thrown before doChkByType's own try block are only logged here, such as a
            // missing "type" (unboxing null) or a bad "ctxs" string. The feedback then holds at
            // most the type.
            doChkByType(map, feedbackData);
        } catch (Exception e) {
            LOG.error("--->执行勾稽检查任务失败：", e);
        } finally {
            // Running this in finally sends the feedback map both after success and after a caught
            // failure, so the caller always gets the "type" entry when it was set.
            feedbackCustomdata(feedbackData);
        }
    }

    /**
     * Types 1 and 2 check only the first context. An empty list throws there and falls to the
     * generic catch, so the feedback carries the type and an error message. Types 3 and 4 report error messages
     * only, never per-context results.
     */
    private void doChkByType(Map<String, Object> map, Map<String, Object> feedbackData) {
        // 1、2 对单个上下文勾稽，3、4 对全部上下文并发勾稽
        int type = (Integer) map.get("type");
        // {type , result }
        feedbackData.put("type", map.get("type"));
        // List<CalContext>序列化后的字符串
        String ctxStr = map.get("ctxs").toString();
        // Unchecked cast: the "ctxs" parameter must be the serialized form of a List<CalContext>.
        List<CalContext> ctxList = (List<CalContext>) ObjectSerialUtil.deSerializedBytes(ctxStr);
        try {
            if (1 == type) {
                CheckResultenum resultenum = ChkCheckServiceHelper.check(ctxList.get(0));
                feedbackData.put("result", ObjectSerialUtil.toByteSerialized(resultenum));
            } else if (2 == type) {
                Map<Pair<Long, Long>, CheckResultenum> chkResult = ChkCheckServiceHelper.check(ctxList.get(0), true);
                feedbackData.put("result", ObjectSerialUtil.toByteSerialized(chkResult));
            } else if (3 == type || 4 == type) {
                List<String> errorMsg = Collections.synchronizedList(new ArrayList<>());
                // The latch count equals the number of contexts, so await returns once every
                // submitted check has finished. An empty list gives a count of zero, so await
                // returns at once and no errorMsg is added.
                CountDownLatch countDownLatch = new CountDownLatch(ctxList.size());
                ctxList.forEach(ctx -> ThreadPoolService.runReportListChkThread(() -> {
                    try {
                        ChkCheckServiceHelper.check(ctx);
                    } catch (Exception e) {
                        errorMsg.add(String.format(ResManager.loadKDString("组织%1$s已经跳过勾稽检查，具体原因：%2$s。", "CheckUpChkReportPlugin_39", "fi-bcm-formplugin", new Object[0]),
                                ctx.getOrg(), e.getMessage()));
                        LOG.error("chkCheck Error:" + e);
                    } finally {
                        // Counting down in finally releases the latch even when a check throws;
                        // without it await would block forever.
                        countDownLatch.countDown();
                    }
                }));
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    LOG.error("ChkCheckError--Interrupted!", e);
                    // This restores the interrupt flag. The method then reports only the errors
                    // collected so far, while unfinished checks may still be running.
                    Thread.currentThread().interrupt();
                }
                if (!errorMsg.isEmpty()) {
                    feedbackData.put("errorMsg", ObjectSerialUtil.toByteSerialized(errorMsg));
                }
            }
        } catch (KDBizException kde) {
            LOG.error("ChkCheckTask error:", kde);
            // Business exceptions report only their message; other exceptions below report
            // toString, which also carries the class name.
            feedbackData.put("errorMsg", ObjectSerialUtil.toByteSerialized(kde.getMessage()));
        } catch (Exception e) {
            LOG.error("ChkCheckTask error:", e);
            feedbackData.put("errorMsg", ObjectSerialUtil.toByteSerialized(e.toString()));
        }
    }
}
