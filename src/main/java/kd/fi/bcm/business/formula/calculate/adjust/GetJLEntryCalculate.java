package kd.fi.bcm.business.formula.calculate.adjust;

/**
 * The calculation of the GETJLENTRY formula (amounts of adjustment entries). While it runs on a
 * thread, code it calls can tell ({@link #isFromGetJLEntryCalculate()}): entries it writes go to
 * the calculation's own cube and the dimension keys keep the scheme's order.
 */
public class GetJLEntryCalculate {

    private static final ThreadLocal<Boolean> RUNNING = new ThreadLocal<>();

    private GetJLEntryCalculate() {
    }

    /** True while a GETJLENTRY calculation runs on the current thread. */
    public static boolean isFromGetJLEntryCalculate() {
        return Boolean.TRUE.equals(RUNNING.get());
    }

    /** Marks the start (true) or the end (false) of a GETJLENTRY calculation on the current thread. */
    public static void setFromGetJLEntryCalculate(boolean running) {
        if (running) {
            RUNNING.set(Boolean.TRUE);
        } else {
            RUNNING.remove();
        }
    }
}
