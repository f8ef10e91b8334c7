// Stands in for the host platform: runs the product's SQL unchanged on the one database.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

public class DB {

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * Unlike the platform, which picks a database by route, this stub ignores algoKey and route
     * and sends every query to the one database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Store.Result r = Store.query(sql, params);
        return new DataSet(r.names, r.types, r.rows);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.execute(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Store.executeBatch(sql, params == null ? new ArrayList<>() : params);
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
