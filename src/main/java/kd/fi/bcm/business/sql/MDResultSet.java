package kd.fi.bcm.business.sql;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a cube query: rows read with {@link #next()} / {@link #getRow()}, or all at once as
 * {@link #asMap()}.
 */
public class MDResultSet {

    private final MDResultSetMetaData metaData;
    private final int dimCount;
    private final List<Object[]> rows;
    private int index = -1;

    public MDResultSet(List<String> dims, List<String> measures, List<Object[]> rows) {
        List<String> columns = new java.util.ArrayList<>(dims);
        columns.addAll(measures);
        this.metaData = new MDResultSetMetaData(columns);
        this.dimCount = dims.size();
        this.rows = rows;
    }

    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    public void beforeFirst() {
        index = -1;
    }

    public boolean next() {
        return ++index < rows.size();
    }

    public Row getRow() {
        return new Row(metaData, rows.get(index));
    }

    public int size() {
        return rows.size();
    }

    /**
     * The first measure of each row by its members joined with "|" in the order of the selected
     * dimensions, e.g. "A01|2024|M01|...".
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>(rows.size() * 2);
        for (Object[] r : rows) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < dimCount; i++) {
                if (i > 0) {
                    key.append('|');
                }
                key.append(r[i]);
            }
            map.put(key.toString(), r.length > dimCount ? r[dimCount] : null);
        }
        return map;
    }
}
