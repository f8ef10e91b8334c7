package kd.fi.bcm.business.allinone.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The count of orgs a running one-key merge has finished, by progress id, read by the console's progress bar.
 */
public class ProgressCacheHelper {

    private static final ConcurrentHashMap<Long, AtomicInteger> FINISHED = new ConcurrentHashMap<>();

    private ProgressCacheHelper() {
    }

    /** Starts the count of the progress at 0. */
    public static void initProcess(long progressId) {
        FINISHED.put(progressId, new AtomicInteger());
    }

    /** Counts one more finished org of the progress and returns the count. */
    public static int addFinished(long progressId) {
        return FINISHED.computeIfAbsent(progressId, k -> new AtomicInteger()).incrementAndGet();
    }
}
