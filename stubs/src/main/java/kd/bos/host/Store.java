// Stands in for the host platform: its one database (in-process H2) with the product's schema.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.exception.KDException;

/**
 * The platform's database. Every route (bcm, basedata, log, epm ...) lands here. The schema is read from the
 * {@code schema/*.sql} resources of the product, in file-name order.
 */
public final class Store {

    /**
     * Data lives in an in-memory H2 database that H2 keeps open until the JVM exits
     * (DB_CLOSE_DELAY=-1), so everything is lost with the process, unlike the host platform's
     * persistent databases.
     */
    private static final String URL = "jdbc:h2:mem:bcm;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;MODE=MSSQLServer";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static final ThreadLocal<Deque<Tx>> TXS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Connection> PLAIN = new ThreadLocal<>();
    private static volatile boolean ready;

    private Store() {
    }

    /** One open transaction: its connection and whether it must roll back. */
    public static final class Tx {
        final Connection conn;
        final boolean owner;
        boolean rollback;

        Tx(Connection conn, boolean owner) {
            this.conn = conn;
            this.owner = owner;
        }
    }

    /** Drops everything and creates the schema anew. */
    public static synchronized void reset() {
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            for (String sql : schemaStatements()) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new KDException(e, "schema: " + e.getMessage());
        }
        EntityMeta.clear();
        ready = true;
    }

    private static void ensure() {
        if (!ready) {
            reset();
        }
    }

    private static List<String> schemaStatements() {
        List<String> out = new ArrayList<>();
        for (String text : schemaFiles()) {
            StringBuilder cur = new StringBuilder();
            for (String line : text.split("\n")) {
                String l = line.trim();
                if (l.isEmpty() || l.startsWith("--")) {
                    continue;
                }
                cur.append(line).append('\n');
                if (l.endsWith(";")) {
                    out.add(cur.toString().trim().replaceAll(";$", ""));
                    cur.setLength(0);
                }
            }
        }
        return out;
    }

    private static List<String> schemaFiles() {
        try {
            List<String> texts = new ArrayList<>();
            java.util.Enumeration<URL> roots = Store.class.getClassLoader().getResources("schema");
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                if (!"file".equals(u.getProtocol())) {
                    continue;
                }
                try (Stream<Path> files = Files.list(Paths.get(u.toURI()))) {
                    for (Path p : files.filter(f -> f.toString().endsWith(".sql")).sorted().collect(Collectors.toList())) {
                        texts.add(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                    }
                }
            }
            return texts;
        } catch (IOException | URISyntaxException e) {
            throw new KDException(e, "schema: " + e.getMessage());
        }
    }

    /** The connection of the current transaction, else the thread's auto-commit connection. */
    public static Connection conn() {
        ensure();
        Deque<Tx> txs = TXS.get();
        if (!txs.isEmpty()) {
            return txs.peek().conn;
        }
        try {
            Connection c = PLAIN.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL);
                PLAIN.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /** Opens a transaction; a nested one shares the outer connection, requiresNew opens its own and commits on its own. */
    public static Tx begin(boolean requiresNew) {
        ensure();
        Deque<Tx> txs = TXS.get();
        try {
            Tx tx;
            if (txs.isEmpty() || requiresNew) {
                Connection c = DriverManager.getConnection(URL);
                c.setAutoCommit(false);
                tx = new Tx(c, true);
            } else {
                tx = new Tx(txs.peek().conn, false);
                tx.rollback = txs.peek().rollback;
            }
            txs.push(tx);
            return tx;
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    public static void markRollback(Tx tx) {
        tx.rollback = true;
    }

    public static void end(Tx tx) {
        Deque<Tx> txs = TXS.get();
        txs.remove(tx);
        try {
            if (tx.owner) {
                if (tx.rollback) {
                    tx.conn.rollback();
                } else {
                    tx.conn.commit();
                }
                tx.conn.close();
            } else if (tx.rollback && !txs.isEmpty()) {
                txs.peek().rollback = true;
            }
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /**
     * The host's database takes JDBC escapes written without a space ({ts'...'}) and INSERT / DELETE without
     * INTO / FROM; H2 needs them.
     */
    private static String escapes(String sql) {
        return sql.replace("{ts'", "{ts '").replace("{d'", "{d '")
                .replaceFirst("^(?i)(\\s*insert)\\s+(?!into\\b)", "$1 INTO ")
                .replaceFirst("^(?i)(\\s*delete)\\s+(?!from\\b)", "$1 FROM ");
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Runs an update, insert or delete with positional parameters. */
    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(escapes(sql))) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage() + " SQL: " + sql);
        }
    }

    /** Runs one statement for each parameter row. */
    public static int[] executeBatch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = conn().prepareStatement(escapes(sql))) {
            for (Object[] row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage() + " SQL: " + sql);
        }
    }

    /** Reads a query's rows: the lower-cased column labels, then the values. */
    public static Result query(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(escapes(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                int[] types = new int[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1).toLowerCase();
                    types[i] = md.getColumnType(i + 1);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = fromSql(rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return new Result(names, types, rows);
            }
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage() + " SQL: " + sql);
        }
    }

    /** Column labels, their SQL types and the rows of one query. */
    public static final class Result {
        public final String[] names;
        public final int[] types;
        public final List<Object[]> rows;

        Result(String[] names, int[] types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }
    }

    static Object fromSql(Object v) {
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (SQLException e) {
                throw new KDException(e, e.getMessage());
            }
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        return v;
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toSql(params[i]));
        }
    }

    static Object toSql(Object v) {
        if (v instanceof Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Loads a data file: {"entity or table": [{property or column: value, ...}], ...}. */
    public static void loadData(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        DataLoader.load(com.alibaba.fastjson.JSON.parseObject(text));
    }
}
