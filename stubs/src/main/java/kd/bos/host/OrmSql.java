// Stands in for the host platform: turns entity queries (property paths, filters) into SQL on the schema.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * One entity query. Dotted paths follow references ({@code model.number}) and entry collections
 * ({@code entryentity.config.number}) with left joins; {@code p.id} of a reference is its own column.
 */
public final class OrmSql {

    private static final Pattern PATH = Pattern.compile("(?<![\\w.'])([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)(?![\\w'])");
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
            "like", "between", "true", "false", "as", "case", "when", "then", "else", "end", "distinct", "exists",
            "asc", "desc", "escape"));

    private final EntityMeta root;
    private final Map<String, String[]> joins = new LinkedHashMap<>();
    private final Map<String, EntityMeta> aliasMeta = new LinkedHashMap<>();
    public final List<Object> params = new ArrayList<>();

    public OrmSql(String entity) {
        this.root = EntityMeta.of(entity);
        aliasMeta.put("t0", root);
    }

    public EntityMeta root() {
        return root;
    }

    /** The SQL column for a property path, adding the joins it needs; null if the path is not a property. */
    public String column(String path) {
        String[] parts = path.split("\\.");
        EntityMeta meta = root;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].toLowerCase();
            boolean last = i == parts.length - 1;
            if (part.equals("id")) {
                return last ? alias + "." + meta.pk : null;
            }
            if (part.endsWith("_id") && last) {
                EntityMeta.Prop p = meta.prop(part.substring(0, part.length() - 3));
                return p != null && p.isRef() ? alias + "." + p.column : null;
            }
            EntityMeta entry = meta.entries.get(part);
            if (entry != null) {
                prefix = prefix + part + ".";
                alias = join(prefix, entry, alias + "." + meta.pk, entry.parentColumn, meta);
                meta = entry;
                if (last) {
                    return alias + "." + entry.pk;
                }
                continue;
            }
            if (part.equals("seq") && meta.parent != null && meta.prop("seq") == null) {
                return last ? alias + ".fseq" : null;
            }
            EntityMeta.Prop p = meta.prop(part);
            if (p == null) {
                return null;
            }
            if (last || !p.isRef()) {
                // a numeric reference read through a join that finds no row reads 0, as an empty reference
                return last ? (p.isRef() && !"t0".equals(alias) && p.sqlType == java.sql.Types.BIGINT ? "COALESCE(" + alias + "." + p.column + ", 0)" : alias + "." + p.column) : null;
            }
            if (parts[i + 1].equalsIgnoreCase("id") && i + 1 == parts.length - 1) {
                return alias + "." + p.column;
            }
            EntityMeta target = EntityMeta.of(p.ref);
            prefix = prefix + part + ".";
            String from = alias + "." + p.column;
            alias = join(prefix, target, from, target.pk, meta);
            meta = target;
        }
        return null;
    }

    private String join(String key, EntityMeta target, String from, String toColumn, EntityMeta source) {
        String[] j = joins.get(key);
        if (j == null) {
            String alias = "t" + (joins.size() + 1);
            j = new String[]{alias, "LEFT JOIN " + target.table + " " + alias + " ON " + alias + "." + toColumn + " = " + from};
            joins.put(key, j);
            aliasMeta.put(alias, target);
        }
        return j[0];
    }

    /** Rewrites an expression over property paths into SQL. */
    public String expr(String text) {
        Matcher m = PATH.matcher(text);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            String word = m.group(1);
            int after = m.end();
            while (after < text.length() && text.charAt(after) == ' ') {
                after++;
            }
            boolean call = after < text.length() && text.charAt(after) == '(';
            sb.append(text, last, m.start());
            String col = call || WORDS.contains(word.toLowerCase()) || insideQuotes(text, m.start()) ? null : column(word);
            sb.append(col == null ? word : col);
            last = m.end();
        }
        sb.append(text.substring(last));
        return sb.toString();
    }

    private static boolean insideQuotes(String text, int pos) {
        int n = 0;
        for (int i = 0; i < pos; i++) {
            if (text.charAt(i) == '\'') {
                n++;
            }
        }
        return n % 2 == 1;
    }

    /** A selected field: its SQL and the key its value goes by. */
    public static final class Field {
        public final String sql;
        public final String key;
        /** The property the field reads, null for an expression. */
        public final EntityMeta.Prop prop;

        Field(String sql, String key, EntityMeta.Prop prop) {
            this.sql = sql;
            this.key = key;
            this.prop = prop;
        }
    }

    /** Splits a field list at top-level commas and resolves each field ({@code expr [as alias]}). */
    public List<Field> fields(String selectFields) {
        List<Field> out = new ArrayList<>();
        for (String f : splitTop(selectFields)) {
            String t = f.trim();
            if (t.isEmpty()) {
                continue;
            }
            String key = t;
            Matcher as = Pattern.compile("(?i)^(.*\\S)\\s+as\\s+([\\w.]+)$").matcher(t);
            if (as.matches()) {
                t = as.group(1).trim();
                key = as.group(2);
            } else {
                Matcher bare = Pattern.compile("^([\\w.]+)\\s+([A-Za-z_]\\w*)$").matcher(t);
                if (bare.matches()) {
                    t = bare.group(1);
                    key = bare.group(2);
                }
            }
            if (t.equals("*")) {
                for (EntityMeta.Prop p : root.props.values()) {
                    out.add(new Field("t0." + p.column, p.name, p));
                }
                continue;
            }
            String col = column(t);
            if (col == null && t.matches("[\\w.]+")) {
                throw new KDException("property " + t + " is not in entity " + root.name);
            }
            out.add(new Field(col != null ? col : expr(t), key, col == null ? null : propAt(col)));
        }
        return out;
    }

    private EntityMeta.Prop propAt(String col) {
        Matcher m = Pattern.compile("^(t\\d+)\\.(\\w+)$").matcher(col);
        EntityMeta meta = m.matches() ? aliasMeta.get(m.group(1)) : null;
        if (meta != null) {
            for (EntityMeta.Prop p : meta.props.values()) {
                if (p.column.equals(m.group(2))) {
                    return p;
                }
            }
        }
        return null;
    }

    public static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /** The WHERE clause of the filters (all must hold), with their values added to the parameters. */
    public String where(QFilter[] filters) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    parts.add(f.toSql(this));
                }
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    /** ORDER BY of a list such as {@code "number desc, seq"}. */
    public String orderBy(String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String o : splitTop(orderBys)) {
            String[] w = o.trim().split("\\s+");
            String col = column(w[0]);
            parts.add((col == null ? w[0] : col) + (w.length > 1 ? " " + w[1] : ""));
        }
        return " ORDER BY " + String.join(", ", parts);
    }

    /** FROM with the joins collected so far; call after fields, where and order have been resolved. */
    public String from() {
        StringBuilder sb = new StringBuilder(" FROM ").append(root.table).append(" t0");
        for (String[] j : joins.values()) {
            sb.append(' ').append(j[1]);
        }
        return sb.toString();
    }

    /** Whether a join goes through an entry collection, so that one row of the entity may come back many times. */
    public boolean joinsEntries() {
        for (String key : joins.keySet()) {
            EntityMeta m = root;
            for (String part : key.split("\\.")) {
                if (m.entries.containsKey(part)) {
                    return true;
                }
                EntityMeta.Prop p = m.prop(part);
                if (p == null || !p.isRef()) {
                    break;
                }
                m = EntityMeta.of(p.ref);
            }
        }
        return false;
    }
}
