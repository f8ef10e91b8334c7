// Stands in for the host platform: entity metadata read off the schema's tables and comments.
package kd.bos.host;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

/**
 * An entity as the schema declares it. Entity {@code bcm_x} is table {@code t_bcm_x} unless a table's comment
 * names the entity; a table commented {@code bcm_x.entryentity} is the entry collection {@code entryentity} of
 * {@code bcm_x}. The key column is the table's primary key ({@code fid}; {@code fentryid} for entries, linked to
 * their parent by the parent's key column). Column {@code fp} is property {@code p}; a column whose comment names an
 * entity is a reference: {@code fpid} is property {@code p}. A comment {@code prop:entity} names the property of a
 * reference column that does not follow the rule ({@code fsceneid} as {@code scenario}); {@code prop:} names a plain one.
 */
public final class EntityMeta {

    private static final Map<String, EntityMeta> CACHE = new ConcurrentHashMap<>();
    private static volatile Map<String, String> tableComments;

    public final String name;
    public final String table;
    public final String pk;
    public final EntityMeta parent;
    /** The column linking an entry row to its parent's key. */
    public final String parentColumn;
    public final Map<String, Prop> props = new LinkedHashMap<>();
    public final Map<String, EntityMeta> entries = new LinkedHashMap<>();

    /** One property: its column, SQL type and, for a reference, the entity it points at. */
    public static final class Prop {
        public final String name;
        public final String column;
        public final int sqlType;
        public final String ref;
        private final String columnDefault;

        Prop(String name, String column, int sqlType, String ref, String columnDefault) {
            this.name = name;
            this.column = column;
            this.sqlType = sqlType;
            this.ref = ref;
            this.columnDefault = columnDefault;
        }

        public boolean isRef() {
            return ref != null;
        }

        /** A reference's key as its column holds it: a Long, or a String for a text key. */
        public Object refKey(Object v) {
            boolean text = sqlType == Types.VARCHAR || sqlType == Types.CHAR;
            if (v == null) {
                return text ? "" : 0L;
            }
            if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
                v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
            }
            if (text) {
                return v.toString();
            }
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        public boolean isEmptyRef(Object key) {
            return key == null || "".equals(key) || key instanceof Long && (Long) key == 0L;
        }

        /** The value a property holds when the database has none: the column's default, else its type's. */
        public Object defaultValue() {
            if (ref != null) {
                return null;
            }
            String lit = columnDefault == null ? null : columnDefault.trim();
            if (lit != null && !"NULL".equalsIgnoreCase(lit)) {
                return convert(lit.startsWith("'") && lit.endsWith("'") && lit.length() > 1
                        ? lit.substring(1, lit.length() - 1).replace("''", "'") : lit);
            }
            switch (sqlType) {
                case Types.BIGINT:
                    return 0L;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return 0;
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                    return java.math.BigDecimal.ZERO;
                case Types.BOOLEAN:
                    return Boolean.FALSE;
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.CLOB:
                case Types.NVARCHAR:
                    return "";
                default:
                    return null;
            }
        }

        /** Converts a value read from the database or given by a caller to this property's type. */
        public Object convert(Object v) {
            if (v == null) {
                return defaultValue();
            }
            switch (sqlType) {
                case Types.BIGINT:
                    return v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return v instanceof Number ? (Object) ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                    return v instanceof java.math.BigDecimal ? v : new java.math.BigDecimal(v.toString().trim());
                case Types.BOOLEAN:
                    return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.CLOB:
                case Types.NVARCHAR:
                    return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
                case Types.TIMESTAMP:
                case Types.DATE:
                    if (v instanceof java.util.Date) {
                        return v;
                    }
                    String s = v.toString().trim();
                    return s.length() <= 10 ? java.sql.Timestamp.valueOf(s + " 00:00:00") : java.sql.Timestamp.valueOf(s);
                default:
                    return v;
            }
        }
    }

    private EntityMeta(String name, String table, EntityMeta parent) {
        this.name = name;
        this.table = table;
        this.parent = parent;
        this.parentColumn = parent == null ? null : parent.pk;
        Store.Result pkr = Store.query("SELECT c.column_name FROM information_schema.table_constraints t "
                + "JOIN information_schema.key_column_usage c ON c.constraint_name = t.constraint_name "
                + "AND c.table_name = t.table_name WHERE t.constraint_type = 'PRIMARY KEY' AND t.table_name = ?", table);
        this.pk = pkr.rows.isEmpty() ? (parent == null ? "fid" : "fentryid") : pkr.rows.get(0)[0].toString().toLowerCase();
        Store.Result cols = Store.query("SELECT column_name, COALESCE(domain_name, data_type), remarks, column_default FROM information_schema.columns "
                + "WHERE table_name = ? ORDER BY ordinal_position", table);
        for (Object[] c : cols.rows) {
            String col = c[0].toString().toLowerCase();
            if (col.equals(parentColumn)) {
                continue;
            }
            String ref = c[2] == null || c[2].toString().isEmpty() ? null : c[2].toString();
            String prop = col.equals(pk) ? "id" : col.startsWith("f") ? col.substring(1) : col;
            int colon = ref == null ? -1 : ref.indexOf(':');
            if (colon >= 0) {
                prop = ref.substring(0, colon);
                ref = colon == ref.length() - 1 ? null : ref.substring(colon + 1);
            } else if (ref != null && prop.endsWith("id")) {
                prop = prop.substring(0, prop.length() - 2);
            }
            props.put(prop, new Prop(prop, col, sqlType(c[1].toString()), ref, c[3] == null ? null : c[3].toString()));
        }
        for (Map.Entry<String, String> e : comments().entrySet()) {
            String comment = e.getValue();
            int dot = comment.lastIndexOf('.');
            if (dot > 0 && comment.substring(0, dot).equals(name)) {
                String entry = comment.substring(dot + 1);
                entries.put(entry, new EntityMeta(name + "." + entry, e.getKey(), this));
            }
        }
    }

    private static int sqlType(String dataType) {
        String t = dataType.toUpperCase();
        if (t.startsWith("BIGINT")) {
            return Types.BIGINT;
        }
        if (t.startsWith("INTEGER") || t.startsWith("INT") || t.startsWith("SMALLINT") || t.startsWith("TINYINT")) {
            return Types.INTEGER;
        }
        if (t.startsWith("NUMERIC") || t.startsWith("DECIMAL") || t.startsWith("DOUBLE")) {
            return Types.DECIMAL;
        }
        if (t.startsWith("BOOLEAN") || t.equals("FLAG")) {
            return Types.BOOLEAN;
        }
        if (t.startsWith("TIMESTAMP") || t.startsWith("DATE")) {
            return Types.TIMESTAMP;
        }
        if (t.contains("CLOB") || t.contains("CHARACTER LARGE")) {
            return Types.CLOB;
        }
        return Types.VARCHAR;
    }

    private static Map<String, String> comments() {
        Map<String, String> c = tableComments;
        if (c == null) {
            c = new LinkedHashMap<>();
            for (Object[] r : Store.query("SELECT table_name, remarks FROM information_schema.tables "
                    + "WHERE table_schema = 'public' AND remarks IS NOT NULL AND remarks <> ''").rows) {
                c.put(r[0].toString().toLowerCase(), r[1].toString());
            }
            tableComments = c;
        }
        return c;
    }

    static void clear() {
        CACHE.clear();
        tableComments = null;
    }

    /** Whether the schema holds the entity. */
    public static boolean exists(String entity) {
        return tableOf(entity) != null;
    }

    private static String tableOf(String entity) {
        String e = entity.toLowerCase();
        for (Map.Entry<String, String> c : comments().entrySet()) {
            if (c.getValue().equals(e)) {
                return c.getKey();
            }
        }
        String t = "t_" + e;
        return Store.query("SELECT 1 FROM information_schema.tables WHERE table_schema = 'public' AND table_name = ?", t)
                .rows.isEmpty() ? null : t;
    }

    /** The metadata of an entity, or of an entry given as {@code entity.entry}. */
    public static EntityMeta of(String entity) {
        String key = entity.toLowerCase();
        EntityMeta m = CACHE.get(key);
        if (m != null) {
            return m;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            EntityMeta main = of(key.substring(0, dot));
            m = main.entries.get(key.substring(dot + 1));
            if (m == null) {
                throw new KDException("entity " + entity + " is not in the schema");
            }
            return m;
        }
        String table = tableOf(key);
        if (table == null) {
            throw new KDException("entity " + entity + " is not in the schema");
        }
        m = new EntityMeta(key, table, null);
        CACHE.put(key, m);
        return m;
    }

    public Prop prop(String name) {
        return props.get(name.toLowerCase());
    }

    /** Properties in column order, the key first. */
    public List<Prop> columns() {
        return new ArrayList<>(props.values());
    }

    /** The entry name of this entry collection within its parent. */
    public String entryName() {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
