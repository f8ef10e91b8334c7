package kd.fi.bcm.common.util;

import kd.bos.db.DB;

/**
 * Ids that are unique across the whole database, from the platform's id generator.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    /** {@code count} new ids, in the order they were generated. */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genGlobalLongId();
        }
        return ids;
    }

    /** A new global id as text, e.g. for a unique query or cache key. */
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
