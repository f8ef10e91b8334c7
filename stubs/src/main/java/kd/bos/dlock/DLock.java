// Stands in for the host platform: a named lock; one process holds the host, so locks are held in memory.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final boolean reentrant;
    private final ReentrantLock lock;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key, String desc) {
        return new DLock(key, true);
    }

    public DLock fastMode() {
        return this;
    }

    /** Takes the lock, or gives up after the wait (milliseconds); a plain lock is not taken twice by one thread. */
    public boolean tryLock(long waitMillis) {
        if (!reentrant && lock.isHeldByCurrentThread()) {
            return false;
        }
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean tryLock() {
        return tryLock(0L);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return key;
    }
}
