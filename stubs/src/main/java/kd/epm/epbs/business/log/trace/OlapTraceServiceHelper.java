// Stands in for the base layer: links the OLAP commands of the current thread to an operation log entry.
package kd.epm.epbs.business.log.trace;

import kd.bos.log.api.AppLogInfo;

/**
 * The standard trace of OLAP commands: the operation log entry the current thread's cube writes are traced under,
 * and the extra operation text (e.g. "(审核)") those writes are described with. Both are kept per thread.
 */
public class OlapTraceServiceHelper {

    private static final ThreadLocal<AppLogInfo> TRACE_LOG = new ThreadLocal<>();
    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();

    private OlapTraceServiceHelper() {
    }

    /** Makes the entry the one the thread's OLAP commands are traced under; null ends the trace. */
    public static void setTraceLog(AppLogInfo logInfo) {
        if (logInfo == null) {
            TRACE_LOG.remove();
            TRACE_OP_INFO.remove();
        } else {
            TRACE_LOG.set(logInfo);
        }
    }

    /** The extra operation text of the thread's next traced OLAP commands; null clears it. */
    public static void setTraceOpInfo(String opInfo) {
        if (opInfo == null) {
            TRACE_OP_INFO.remove();
        } else {
            TRACE_OP_INFO.set(opInfo);
        }
    }

    /** The entry the thread's OLAP commands are traced under, null when none. */
    public static AppLogInfo getTraceLog() {
        return TRACE_LOG.get();
    }

    /** The extra operation text of the thread's traced OLAP commands, null when none. */
    public static String getTraceOpInfo() {
        return TRACE_OP_INFO.get();
    }
}
