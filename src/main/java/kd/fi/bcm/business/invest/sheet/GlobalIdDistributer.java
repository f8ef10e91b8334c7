package kd.fi.bcm.business.invest.sheet;

import kd.bos.db.DB;

/**
 * Hands out new global ids, taken from the database in batches.
 */
public class GlobalIdDistributer {

    private static final int BATCH = 100;

    private long[] ids = new long[0];
    private int next;

    public long getLongId() {
        if (next >= ids.length) {
            ids = DB.genLongIds("t_bcm_extenddata_inv", BATCH);
            next = 0;
        }
        return ids[next++];
    }
}
