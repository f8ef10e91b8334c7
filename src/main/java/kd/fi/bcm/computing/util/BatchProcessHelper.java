package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Splits work into batches: {@link #batchConsume} hands a list over in slices of a given size, {@link #handle} runs
 * one task per item on a pool and waits for all of them, {@link #handleAsync} runs work in the background. Pooled
 * work runs with the request context of the thread that handed it in and leaves no thread cache behind.
 */
public class BatchProcessHelper {

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bcm-batch-" + THREAD_NO.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private BatchProcessHelper() {
    }

    /** Hands the list to the consumer in consecutive slices of at most batchSize items, in order. */
    public static <T> void batchConsume(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int size = Math.max(1, batchSize);
        for (int from = 0; from < list.size(); from += size) {
            consumer.accept(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        }
    }

    /**
     * Runs the task for every item, in parallel, and waits at most timeoutSeconds for all of them. Returns the
     * results in the items' order; the first failure, or the timeout, is thrown once every task has ended or been
     * cancelled.
     */
    public static <T, R> List<R> handle(Collection<T> items, Function<T, R> task, int timeoutSeconds) {
        List<R> results = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return results;
        }
        RequestContext context = RequestContext.get();
        List<Future<R>> futures = new ArrayList<>(items.size());
        for (T item : items) {
            futures.add(POOL.submit(() -> {
                RequestContext before = RequestContext.get();
                RequestContext.set(context);
                try {
                    return task.apply(item);
                } finally {
                    // a pooled thread starts each task with an empty thread cache, as a new request would
                    kd.bos.cache.ThreadCache.clear();
                    RequestContext.set(before);
                }
            }));
        }
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.max(1, timeoutSeconds));
        RuntimeException failure = null;
        for (Future<R> future : futures) {
            try {
                results.add(future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS));
            } catch (TimeoutException e) {
                future.cancel(true);
                if (failure == null) {
                    failure = new KDBizException(String.format(ResManager.loadKDString("批量任务执行超时（%s秒）。",
                            "BatchProcessHelper_0", "fi-bcm-business", new Object[0]), timeoutSeconds));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                futures.forEach(f -> f.cancel(true));
                throw new KDBizException(e.getMessage());
            } catch (ExecutionException e) {
                if (failure == null) {
                    Throwable cause = e.getCause();
                    failure = cause instanceof RuntimeException ? (RuntimeException) cause
                            : new KDBizException(String.valueOf(cause == null ? e.getMessage() : cause.getMessage()));
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return results;
    }

    /** Starts the work in the background and returns at once; a failure is logged and ends the future. */
    public static CompletableFuture<Void> handleAsync(Runnable work) {
        return kd.fi.bcm.common.util.BatchProcessHelper.handleAsync(work);
    }
}
