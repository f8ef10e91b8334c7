package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

/**
 * The current user.
 */
public class UserUtils {

    private UserUtils() {
    }

    /** The id of the user of the current request. */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
