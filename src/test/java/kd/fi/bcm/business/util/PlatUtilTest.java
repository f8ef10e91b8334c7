/*
 * Checks two PlatUtil helpers through real inserts and a distributed lock. executeWithTXNew should
 * keep the rows its callback inserts, and when the callback throws it should undo them and rethrow
 * that same exception. tryDLock should run its callback only when no other owner holds the key.
 * The lock test uses a second thread and two latches so that the key stays held for exactly the
 * span of the second tryDLock call.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.fi.bcm.Fixture;

class PlatUtilTest {

    @BeforeEach
    void seed() {
        Fixture.seed("{}");
    }

    @Test
    void newTransactionKeepsItsWorkOrUndoesItAndRethrows() {
        PlatUtil.executeWithTXNew(tx -> insert(1));
        // The row for id 2 is inserted before the throw, so the id check below shows whether it
        // was rolled back.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> PlatUtil.executeWithTXNew(tx -> {
            insert(2);
            throw new IllegalStateException("boom");
        }));
        // The message check shows the callback's own exception reaches the caller, not a wrapper
        // around it.
        assertEquals("boom", e.getMessage());
        // Only id 1 may remain. This also needs t_sec_usergroup to hold no rows when the test
        // starts.
        assertEquals(List.of(1L), ids());
    }

    @Test
    void lockedWorkRunsOnlyWhenTheLockIsFree() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        PlatUtil.tryDLock("wc-key", "test", false, 10, dc -> ran.set(true));
        assertTrue(ran.get());

        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Holds the same key under another owner until release is counted down.
        Thread other = new Thread(() -> {
            try (DLock lock = DLock.create("wc-key", "other")) {
                lock.lock();
                held.countDown();
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        // Without this wait the second tryDLock could run before the other thread locks the key.
        held.await();
        // Resets the flag so the assertion below sees only the second call.
        ran.set(false);
        PlatUtil.tryDLock("wc-key", "test", false, 10, dc -> ran.set(true));
        // Release comes after tryDLock has returned, so its attempt fell while the key was held.
        release.countDown();
        other.join();
        assertFalse(ran.get());
    }

    private static void insert(long id) {
        // Writes fid = id and fnumber "G" + id, for example 2 gives G2, on the bcm route.
        DB.execute(DBRoute.of("bcm"), "insert into t_sec_usergroup (fid, fnumber) values (?, ?)", new Object[]{id, "G" + id});
    }

    private static List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        // Reads fid through Number, so it equals the Long in List.of(1L) whatever numeric type the
        // row holds.
        Fixture.rows("t_sec_usergroup").forEach(r -> ids.add(((Number) r.get("fid")).longValue()));
        return ids;
    }
}
