package kd.fi.bcm.common.util;

import java.util.Calendar;

/**
 * Date helpers.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** A calendar set to the current date and time, in the default time zone. */
    public static Calendar getCurrentData() {
        return Calendar.getInstance();
    }
}
