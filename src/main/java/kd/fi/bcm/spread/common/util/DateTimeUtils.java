package kd.fi.bcm.spread.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as text in a given pattern (SimpleDateFormat).
 */
public class DateTimeUtils {

    private DateTimeUtils() {
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f.parse(text);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** An ISO instant such as "2024-01-31T16:00:00.000Z" as "yyyy-MM-dd HH:mm:ss" in the default time zone. */
    public static String parseUTC(String iso) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.parse(iso), ZoneId.systemDefault());
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A date written "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String text) throws ParseException {
        String t = text.trim();
        return parseDate(t, t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    /** The OLE automation date: days since 1899-12-30 (local time), the time of day as the fraction. */
    public static double convertToOADate(Date date) {
        Calendar base = Calendar.getInstance();
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        long localMillis = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        long baseMillis = base.getTimeInMillis() + base.get(Calendar.ZONE_OFFSET) + base.get(Calendar.DST_OFFSET);
        return (localMillis - baseMillis) / 86400000d;
    }
}
