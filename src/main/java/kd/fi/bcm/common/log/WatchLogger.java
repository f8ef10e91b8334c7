package kd.fi.bcm.common.log;

import kd.bos.logging.Log;

/**
 * A logger that also times stages: {@link #startWatch()} starts the clock of the current thread,
 * {@link #infoEnd(String)} and {@link #errorEnd(String)} write a message with the milliseconds
 * since then. One logger may be shared by threads; each thread has its own clock.
 */
public class WatchLogger {

    private final Log log;
    private final boolean watch;
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    /**
     * @param log   where the lines go
     * @param watch whether the *End methods add the time taken
     */
    public WatchLogger(Log log, boolean watch) {
        this.log = log;
        this.watch = watch;
    }

    /** Starts (or restarts) the clock of the current thread. */
    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    public void info(String message) {
        log.info(message);
    }

    /** Writes the message at info level with the time since {@link #startWatch()}. */
    public void infoEnd(String message) {
        log.info(withTime(message));
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(String message, Throwable t) {
        log.error(message, t);
    }

    public void error(Throwable t) {
        log.error(t);
    }

    /**
     * Writes the message at error level, so that it shows even where info lines are off, with the
     * time since {@link #startWatch()}.
     */
    public void errorEnd(String message) {
        log.error(withTime(message));
    }

    private String withTime(String message) {
        Long begin = start.get();
        if (!watch || begin == null) {
            return message;
        }
        return message + " cost " + (System.currentTimeMillis() - begin) + "ms";
    }
}
