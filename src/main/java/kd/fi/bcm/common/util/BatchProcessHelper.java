package kd.fi.bcm.common.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs work in the background, on a shared pool of daemon threads. Each piece of work runs with
 * the request context (user, org, tenant) of the thread that handed it in.
 */
public class BatchProcessHelper {

    private static final Log LOG = LogFactory.getLog(BatchProcessHelper.class);

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bcm-async-" + THREAD_NO.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private BatchProcessHelper() {
    }

    /**
     * Starts the work and returns at once. A failure is logged and completes the returned future
     * exceptionally; it does not reach the caller's thread.
     */
    public static CompletableFuture<Void> handleAsync(Runnable work) {
        RequestContext context = RequestContext.get();
        return CompletableFuture.runAsync(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(context);
            try {
                work.run();
            } catch (RuntimeException | Error e) {
                LOG.error("BatchProcessHelper.handleAsync failed: " + e.getMessage(), e);
                throw e;
            } finally {
                // the pooled thread starts its next work with an empty thread cache, as a new request would
                kd.bos.cache.ThreadCache.clear();
                RequestContext.set(before);
            }
        }, POOL);
    }
}
