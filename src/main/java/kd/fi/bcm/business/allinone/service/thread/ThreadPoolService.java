package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Thread pools of the business layer. Work runs with the request context of the thread that
 * hands it over. The waiting variants return when every piece is done and rethrow the first
 * failure; {@link #runInThread} returns at once and only logs a failure. What a piece caches for its
 * thread (ThreadCache) is dropped when the piece ends.
 */
public class ThreadPoolService {

    private static final Log LOG = LogFactory.getLog(ThreadPoolService.class);
    private static final ExecutorService ADJUST_CHILD_POOL = Executors.newFixedThreadPool(4, daemon("bcm-adjust-child"));
    private static final ExecutorService COMMON_POOL = Executors.newCachedThreadPool(daemon("bcm-common"));
    private static final ExecutorService MERGE_POOL = Executors.newCachedThreadPool(daemon("bcm-merge"));
    private static final ExecutorService CHECK_POOL = Executors.newCachedThreadPool(daemon("bcm-check"));
    private static final ExecutorService CONVERT_POOL = Executors.newFixedThreadPool(4, daemon("bcm-convert"));

    private ThreadPoolService() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** Runs the pieces of an adjustment task side by side and waits for all of them. */
    public static void runInWaiting4AdjustChildTaskThread(IRunner... runners) {
        List<Callable<Object>> tasks = new ArrayList<>(runners.length);
        for (IRunner runner : runners) {
            tasks.add(() -> {
                runner.run();
                return null;
            });
        }
        waitAll(ADJUST_CHILD_POOL, tasks);
    }

    /** Runs the tasks side by side, waits for all of them and returns their results in order. */
    public static List<Object> runInWaiting4Thread(Callable<?>[] tasks) {
        List<Callable<Object>> list = new ArrayList<>(tasks.length);
        for (Callable<?> task : tasks) {
            list.add(task::call);
        }
        return waitAll(COMMON_POOL, list);
    }

    /** Runs conversion tasks side by side, waits for all of them and returns their results in order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> runInConvertWaiting4Thread(Callable<T>[] tasks) {
        List<Callable<Object>> list = new ArrayList<>(tasks.length);
        for (Callable<T> task : tasks) {
            list.add(task::call);
        }
        return (List<T>) waitAll(CONVERT_POOL, list);
    }

    /** Runs the work on another thread and returns at once; a failure is logged. */
    public static void runInThread(IRunner runner) {
        runAsync(COMMON_POOL, runner);
    }

    /** Runs merge work on a merge thread and returns at once; a failure is logged. */
    public static void runInThreadForMerge(IRunner runner) {
        runAsync(MERGE_POOL, runner);
    }

    /** Runs a merge check on a check thread and returns at once; a failure is logged. */
    public static void runMergeChkThread(IRunner runner) {
        runAsync(CHECK_POOL, runner);
    }

    /** Runs a report-list check on a check thread and returns at once; a failure is logged. */
    public static void runReportListChkThread(IRunner runner) {
        runAsync(CHECK_POOL, runner);
    }

    private static void runAsync(ExecutorService pool, IRunner runner) {
        RequestContext context = RequestContext.get();
        pool.submit(() -> {
            RequestContext.set(context);
            try {
                runner.run();
            } catch (Throwable t) {
                LOG.error("runInThread", t);
            } finally {
                ThreadCache.clear();
            }
        });
    }

    private static List<Object> waitAll(ExecutorService pool, List<Callable<Object>> tasks) {
        RequestContext context = RequestContext.get();
        List<Future<Object>> futures = new ArrayList<>(tasks.size());
        for (Callable<Object> task : tasks) {
            futures.add(pool.submit(() -> {
                RequestContext.set(context);
                try {
                    return task.call();
                } finally {
                    ThreadCache.clear();
                }
            }));
        }
        List<Object> results = new ArrayList<>(tasks.size());
        Throwable failure = null;
        for (Future<Object> future : futures) {
            try {
                results.add(future.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = failure == null ? e : failure;
            } catch (ExecutionException e) {
                failure = failure == null ? e.getCause() : failure;
            }
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            throw new KDBizException(String.valueOf(failure.getMessage()));
        }
        return results;
    }
}
