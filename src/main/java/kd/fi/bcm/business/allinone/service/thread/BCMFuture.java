package kd.fi.bcm.business.allinone.service.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Background work of the product: runs a piece of work on a pool thread under the caller's request context and
 * returns at once; a failure is logged.
 */
public class BCMFuture {

    private static final Log LOG = LogFactory.getLog(BCMFuture.class);

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bcm-future");
        t.setDaemon(true);
        return t;
    });

    private BCMFuture() {
    }

    public static CompletableFuture<Void> runAsync(Runnable runnable) {
        RequestContext rc = RequestContext.get();
        return CompletableFuture.runAsync(() -> {
            RequestContext.set(rc);
            try {
                runnable.run();
            } catch (RuntimeException e) {
                LOG.error("bcm future failed", e);
                throw e;
            }
        }, POOL);
    }
}
