// Stands in for the host platform: rows held in memory with the operations the product calls.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.exception.KDException;

/**
 * A DataSet is read once, row by row ({@code hasNext}/{@code next} or a for-each); {@code copy} gives a fresh
 * reader over the same rows. Expressions in {@code filter}, {@code select} and {@code orderBy} are SQL over the
 * field names, run by H2 on the rows.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private static final String ALGO_URL = "jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static int tmp;

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public DataSet(String[] names, int[] types, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        this.meta = new RowMeta(fields);
        this.rows = rows;
    }

    /** All rows, whatever has been read. */
    public List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    /** The rows left, split by the values of the fields: one data set per value, in order of first appearance. */
    public DataSet[] splitByGroup(String[] fields) {
        java.util.Map<List<Object>, List<Object[]>> groups = new java.util.LinkedHashMap<>();
        while (pos < rows.size()) {
            Object[] r = rows.get(pos++);
            List<Object> key = new ArrayList<>(fields.length);
            for (String f : fields) {
                key.add(r[meta.getFieldIndex(f)]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<DataSet> out = new ArrayList<>(groups.size());
        groups.values().forEach(g -> out.add(new DataSet(meta, g)));
        return out.toArray(new DataSet[0]);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (f.test(new Row(meta, r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet filter(String expression) {
        return sql("*", expression, null);
    }

    public DataSet select(String... fields) {
        return sql(String.join(", ", fields), null, null);
    }

    public DataSet orderBy(String[] fields) {
        return sql("*", null, String.join(", ", fields));
    }

    /** The first count rows in the given order. */
    public DataSet topBy(int count, String[] fields) {
        DataSet sorted = orderBy(fields);
        return new DataSet(sorted.getRowMeta(), new ArrayList<>(sorted.rows().subList(0, Math.min(count, sorted.rows().size()))));
    }

    public DataSet distinct() {
        List<Object[]> out = new ArrayList<>();
        LinkedHashSet<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : rows) {
            if (seen.add(Arrays.asList(r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(this, null);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    /** Runs SELECT over the rows in a temporary table of H2. */
    private synchronized DataSet sql(String select, String where, String order) {
        String table = "algo_" + (++tmp);
        try (Connection c = DriverManager.getConnection(ALGO_URL); Statement st = c.createStatement()) {
            StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE " + table + " (");
            Field[] fs = meta.getFields();
            for (int i = 0; i < fs.length; i++) {
                ddl.append(i > 0 ? ", " : "").append('"').append(fs[i].getName().toLowerCase()).append("\" ").append(type(fs[i], i));
            }
            st.execute(ddl.append(')').toString());
            StringBuilder ins = new StringBuilder("INSERT INTO " + table + " VALUES (");
            for (int i = 0; i < fs.length; i++) {
                ins.append(i > 0 ? ",?" : "?");
            }
            try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
                for (Object[] r : rows) {
                    for (int i = 0; i < r.length; i++) {
                        ps.setObject(i + 1, r[i]);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            String q = "SELECT " + select + " FROM " + table + (where == null ? "" : " WHERE " + where.replace("==", "="))
                    + (order == null ? "" : " ORDER BY " + order);
            try (ResultSet rs = st.executeQuery(q)) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                Field[] out = new Field[n];
                for (int i = 0; i < n; i++) {
                    String label = md.getColumnLabel(i + 1);
                    int same = meta.indexOf(label);
                    out[i] = new Field(same >= 0 ? meta.getFields()[same].getName() : label.toLowerCase(), md.getColumnType(i + 1));
                }
                List<Object[]> result = new ArrayList<>();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = rs.getObject(i + 1);
                    }
                    result.add(r);
                }
                st.execute("DROP TABLE " + table);
                return new DataSet(new RowMeta(out), result);
            }
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    private String type(Field f, int index) {
        int t = f.sqlType();
        if (t == Types.OTHER || t == Types.NULL || t == 0) {
            for (Object[] r : rows) {
                if (r[index] != null) {
                    Object v = r[index];
                    return v instanceof Long || v instanceof Integer ? "BIGINT" : v instanceof Number ? "DECIMAL(38,10)"
                            : v instanceof Boolean ? "BOOLEAN" : v instanceof java.util.Date ? "TIMESTAMP" : "VARCHAR";
                }
            }
            return "VARCHAR";
        }
        switch (t) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "BIGINT";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
                return "DECIMAL(38,10)";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TIMESTAMP:
            case Types.DATE:
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }
}
