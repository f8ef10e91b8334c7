/*
 * Runs a caller's Consumer inside a platform scope: a new or required transaction, a distributed
 * lock, or a block whose exceptions are dropped. Each scope is closed by try-with-resources.
 */
package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;

public class PlatUtil {
	
	public static String getOpMethod() {
		 return OperationContext.get().getOpMethod();
	}
	
	/**
	 * Any throwable marks the separate transaction for rollback before it is rethrown. Closing the
	 * handle then ends the transaction.
	 */
	public static void executeWithTXNew(Consumer<TXHandle> consumer) {
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				consumer.accept(txHandle);
			} catch (Throwable t) {
				txHandle.markRollback();
				throw t;
			}
		}
	}
	
	/**
	 * Same as the method above but uses the required-propagation handle, so a rollback mark
	 * applies to that transaction.
	 */
	public static void executeWithTX(Consumer<TXHandle> consumer) {
		try (TXHandle txHandle = TX.required()) {
			try {
				consumer.accept(txHandle);
			} catch (Throwable t) {
				txHandle.markRollback();
				throw t;
			}
		}
	}
	
	/**
	 * The consumer receives null. Exceptions are swallowed, but `Error`s still propagate.
	 */
	public static void executeIgoredExc(Consumer<Throwable> consumer) {
		try {
			consumer.accept(null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The consumer runs only if the lock is obtained within `lockTime`, and is otherwise skipped
	 * without notice. The lock is released in finally and then closed.
	 */
	public static void tryDLock(String key, String desc, boolean reentrant, int lockTime, Consumer<DLock> consumer) {
		try (DLock dc = reentrant?DLock.createReentrant(key, desc):DLock.create(key, desc)) {
            if (dc.tryLock(lockTime)) {
                try {
                    consumer.accept(dc);
                } finally {
                    dc.unlock();
                }
            }
        }
	}

}
