package kd.fi.bcm.common.trace;

import kd.bos.log.api.AppLogInfo;

/**
 * Links the OLAP commands of a thread to the operation log entry of the operation that issues
 * them. Tracing is switched on with the JVM system property {@code -Dfi.bcm.olap.trace=true}.
 */
public class OlapComTraceUtil {

    public static final String TRACE_SWITCH = "fi.bcm.olap.trace";

    private static final ThreadLocal<AppLogInfo> TRACE_LOG = new ThreadLocal<>();

    private OlapComTraceUtil() {
    }

    /** Makes the log entry the one the current thread's OLAP commands are traced under; null clears it. */
    public static void setTraceLog(AppLogInfo logInfo) {
        if (logInfo == null) {
            TRACE_LOG.remove();
        } else {
            TRACE_LOG.set(logInfo);
        }
    }

    /** True when tracing is switched on and the current thread has a log entry to trace under. */
    public static boolean isTrace() {
        return Boolean.getBoolean(TRACE_SWITCH) && TRACE_LOG.get() != null;
    }
}
