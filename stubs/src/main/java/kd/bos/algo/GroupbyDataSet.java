// Stands in for the host platform: a DataSet being grouped, with its aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys == null ? new String[0] : keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new String[]{"max", field, field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggs.add(new String[]{"min", field, field});
        return this;
    }

    public GroupbyDataSet count() {
        aggs.add(new String[]{"count", null, "count"});
        return this;
    }

    public GroupbyDataSet count(String alias) {
        aggs.add(new String[]{"count", null, alias});
        return this;
    }

    /** One row per distinct key: the keys, then each aggregate in the order asked. */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[keys.length];
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i]);
            fields[i] = meta.getFields()[keyIdx[i]];
        }
        for (int i = 0; i < aggs.size(); i++) {
            String[] a = aggs.get(i);
            int type = "count".equals(a[0]) ? Types.BIGINT : meta.getField(a[1]).sqlType();
            fields[keys.length + i] = new Field(a[2], type);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            Object[] key = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                key[i] = row[keyIdx[i]];
            }
            Object[] out = groups.computeIfAbsent(Arrays.asList(key), k -> Arrays.copyOf(key, fields.length));
            for (int i = 0; i < aggs.size(); i++) {
                String[] a = aggs.get(i);
                int pos = keys.length + i;
                if ("count".equals(a[0])) {
                    out[pos] = (out[pos] == null ? 0L : (Long) out[pos]) + 1L;
                    continue;
                }
                Object v = row[meta.getFieldIndex(a[1])];
                if (v == null) {
                    continue;
                }
                Object cur = out[pos];
                if ("sum".equals(a[0])) {
                    BigDecimal s = (cur == null ? BigDecimal.ZERO : new BigDecimal(cur.toString())).add(new BigDecimal(v.toString()));
                    out[pos] = v instanceof Long || v instanceof Integer ? (Object) s.longValue() : s;
                } else if (cur == null || compare(v, cur) * ("max".equals(a[0]) ? 1 : -1) > 0) {
                    out[pos] = v;
                }
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }
}
