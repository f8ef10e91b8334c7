package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Keeps the rows of a data set under a key, so that they can be read again after the data set
 * itself was consumed and closed. Each cache lives until {@link #close(String)}.
 */
public class DataSetUtil {

    private static final Map<String, List<Row>> CACHES = new ConcurrentHashMap<>();

    private DataSetUtil() {
    }

    /** Reads all rows of the data set, closes it and returns the key of the cached rows. */
    public static String cacheDataSet(DataSet ds) {
        List<Row> rows = new ArrayList<>();
        if (ds != null) {
            try {
                while (ds.hasNext()) {
                    rows.add(ds.next());
                }
            } finally {
                ds.close();
            }
        }
        String key = "DataSetUtil_" + GlobalIdUtil.genStringId();
        CACHES.put(key, rows);
        return key;
    }

    /** All cached rows, in the data set's order, as a new list. An unknown or closed key fails. */
    public static List<Row> getAllData(String key) {
        List<Row> rows = CACHES.get(key);
        if (rows == null) {
            throw new IllegalStateException("no cached data set " + key);
        }
        return new ArrayList<>(rows);
    }

    /** Drops the cached rows. */
    public static void close(String key) {
        if (key != null) {
            CACHES.remove(key);
        }
    }
}
