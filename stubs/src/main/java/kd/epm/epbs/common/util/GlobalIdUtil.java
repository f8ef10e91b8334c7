// Stands in for the base layer: ids unique across the database.
package kd.epm.epbs.common.util;

import kd.bos.db.DB;

/**
 * Hands out the platform's global long ids.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }
}
