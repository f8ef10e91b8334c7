package kd.fi.bcm.business.util;

import kd.fi.bcm.common.log.WatchLogger;

/**
 * Debug output of the business layer. Debug mode is on when the JVM runs with the system property
 * {@code bcm.debug=true}; debug lines are then written at error level so that they show wherever
 * logs are kept.
 */
public class WatchLoggerUtil {

    /** The system property that turns debug mode on. */
    public static final String DEBUG_PROPERTY = "bcm.debug";

    private WatchLoggerUtil() {
    }

    public static boolean isDebug() {
        return Boolean.getBoolean(DEBUG_PROPERTY);
    }

    /** Writes the message when debug mode is on. */
    public static void debug(WatchLogger log, String msg) {
        if (isDebug()) {
            log.error(msg);
        }
    }

    /** Runs the task and writes the message with the time it took. */
    public static void logTime(WatchLogger log, Runnable task, String msg) {
        log.startWatch();
        task.run();
        log.infoEnd(msg);
    }
}
