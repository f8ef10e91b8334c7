package kd.fi.bcm.business.util.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads one field off every row of a collection. A field holding a referenced object is read as that object's
 * primary key.
 */
public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    /** The distinct values of the field over the rows, in row order; null values are left out. */
    public static Set<Object> getFieldSet(DynamicObjectCollection rows, String field) {
        Set<Object> values = new LinkedHashSet<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object v = value(row, field);
                if (v != null) {
                    values.add(v);
                }
            }
        }
        return values;
    }

    /** The primary keys the field refers to, one per row that holds a reference, in row order. */
    public static Long[] getFieldPKArray(DynamicObjectCollection rows, String field) {
        List<Long> pks = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object v = value(row, field);
                if (v instanceof Number) {
                    pks.add(((Number) v).longValue());
                } else if (v instanceof String && !((String) v).trim().isEmpty()) {
                    pks.add(Long.valueOf(((String) v).trim()));
                }
            }
        }
        return pks.toArray(new Long[0]);
    }

    private static Object value(DynamicObject row, String field) {
        Object v = row.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
