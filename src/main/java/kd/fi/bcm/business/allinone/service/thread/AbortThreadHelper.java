package kd.fi.bcm.business.allinone.service.thread;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Abort flags of running merge progresses: a run checks the flag of its progress between steps and stops when set.
 */
public class AbortThreadHelper {

    private static final Set<Long> ABORTED = ConcurrentHashMap.newKeySet();

    private AbortThreadHelper() {
    }

    public static void setMergerProcessAbortFlag(Collection<Long> progressIds) {
        ABORTED.addAll(progressIds);
    }

    /** Whether the progress was asked to stop: its flag is set or its record is being terminated. */
    public static boolean isAbortMergerProcess(long progressId) {
        return ABORTED.contains(progressId) || QueryServiceHelper.exists("bcm_mergeprogressentity",
                new QFBuilder("id", "=", progressId).and("fstatus", "=", ProgressStatusEnum.TERMING.getCode()).toArray());
    }
}
