package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Marks the merge progresses still running in this process as terminated when the process shuts down, so that no
 * progress record stays "processing" for ever.
 */
public class JVMShutdownHook {

    private static final Set<Long> MONITORED = ConcurrentHashMap.newKeySet();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(JVMShutdownHook::terminateRunning, "merge-progress-shutdown"));
    }

    private JVMShutdownHook() {
    }

    public static void monitorProgress(long progressId) {
        MONITORED.add(progressId);
    }

    private static void terminateRunning() {
        if (MONITORED.isEmpty()) {
            return;
        }
        try {
            DynamicObject[] running = BusinessDataServiceHelper.load("bcm_mergeprogressentity", "fstatus,endtime",
                    new QFBuilder("id", "in", new ArrayList<>(MONITORED)).and("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode()).toArray());
            for (DynamicObject progress : running) {
                progress.set("fstatus", ProgressStatusEnum.TERMINATION.getCode());
                progress.set("endtime", new Date());
            }
            SaveServiceHelper.save(running);
        } catch (RuntimeException e) {
            // the database may already be closed at shutdown
        }
    }
}
