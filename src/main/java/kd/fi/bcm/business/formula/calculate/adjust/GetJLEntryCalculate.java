package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The calculation of the GETJLENTRY formula (amounts of adjustment entries). While it runs on a
 * thread, code it calls can tell ({@link #isFromGetJLEntryCalculate()}): entries it writes go to
 * the calculation's own cube and the dimension keys keep the scheme's order.
 */
public class GetJLEntryCalculate {

    /**
     * The positions of the GETJLENTRY parameters by name: merge unit, merge scope, dimension members
     * ("dim.member,..."), compute type.
     */
    public static final Map<String, Integer> indexMap;

    static {
        Map<String, Integer> m = new LinkedHashMap<>(8);
        m.put("merge", 0);
        m.put("mergescope", 1);
        m.put("dimensionMem", 2);
        m.put("computetype", 3);
        indexMap = Collections.unmodifiableMap(m);
    }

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
