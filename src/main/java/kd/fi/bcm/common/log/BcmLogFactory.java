package kd.fi.bcm.common.log;

import kd.bos.logging.LogFactory;

/**
 * Creates the product's loggers over the platform's logging.
 */
public class BcmLogFactory {

    private BcmLogFactory() {
    }

    /** A logger named after the class that times its stages. */
    public static WatchLogger getWatchLogInstance(Class<?> type) {
        return getWatchLogInstance(true, type);
    }

    /**
     * A logger named after the class.
     *
     * @param watch whether {@code infoEnd}/{@code errorEnd} add the time since {@code startWatch}
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> type) {
        return new WatchLogger(LogFactory.getLog(type), watch);
    }
}
