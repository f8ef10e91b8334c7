package kd.fi.bcm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostExample;
import kd.bos.host.Store;

/** The shared test fixture: a fresh database with the schema, seeded from JSON the way the host example seeds it. */
public final class Fixture {

    private Fixture() {
    }

    /** Empties the database and loads the rows given ({@code {"entity": [{...}], ...}}, single quotes allowed). */
    public static void seed(String json) {
        Store.reset();
        ThreadCache.clear();
        try {
            Store.loadData(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every row of an entity or table, keyed by column. */
    public static List<Map<String, Object>> rows(String entityOrTable) {
        return HostExample.rows(entityOrTable);
    }

    /** One column of the row with this key. */
    public static Object value(String entityOrTable, long id, String column) {
        for (Map<String, Object> row : rows(entityOrTable)) {
            Object key = row.values().iterator().next();
            if (((Number) key).longValue() == id) {
                return row.get(column);
            }
        }
        throw new AssertionError("no row " + id + " in " + entityOrTable);
    }
}
