// Stands in for the host platform: a query condition, joined with and/or, turned into SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.host.OrmSql;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final Object[] expressionParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.expression = null;
        this.expressionParams = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
        this.expressionParams = params;
    }

    /** A condition written as an expression over properties with {@code ?} for each value. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"AND", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"OR", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public List<QFilter> toList() {
        List<QFilter> l = new ArrayList<>();
        l.add(this);
        return l;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** The SQL of this condition and its nested ones, in the order they were joined. */
    public String toSql(OrmSql q) {
        StringBuilder sb = new StringBuilder("(").append(own(q));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(q));
        }
        return sb.append(')').toString();
    }

    private String own(OrmSql q) {
        if (expression != null) {
            if (expressionParams != null) {
                q.params.addAll(Arrays.asList(expressionParams));
            }
            return q.expr(expression);
        }
        String col = q.column(property);
        if (col == null) {
            col = q.expr(property);
        }
        switch (cp) {
            case "is null": // an empty reference is stored as 0
                return property.endsWith(".id") ? "(" + col + " IS NULL OR " + col + " = 0)" : col + " IS NULL";
            case "is not null":
                return property.endsWith(".id") ? "(" + col + " IS NOT NULL AND " + col + " <> 0)" : col + " IS NOT NULL";
            case "in":
            case "not in": {
                Collection<?> vals = values(value);
                if (vals.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                int i = 0;
                for (Object v : vals) {
                    sb.append(i++ > 0 ? ", ?" : "?");
                    q.params.add(v);
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
            case "ftlike":
                q.params.add(value);
                return col + ("not like".equals(cp) ? " NOT LIKE ?" : " LIKE ?");
            case "<>":
            case "!=":
                if (value == null) {
                    return col + " IS NOT NULL";
                }
                q.params.add(value);
                return col + " <> ?";
            default:
                if (value == null) {
                    return "=".equals(cp) ? col + " IS NULL" : "1 = 0";
                }
                q.params.add(value);
                return col + " " + cp + " ?";
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                l.add(java.lang.reflect.Array.get(v, i));
            }
            return l;
        }
        return v == null ? new ArrayList<>() : Arrays.asList(v);
    }

    @Override
    public String toString() {
        if (expression != null) {
            return expression + " " + Arrays.toString(expressionParams);
        }
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
