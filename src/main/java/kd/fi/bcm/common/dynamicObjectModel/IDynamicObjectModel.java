package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * One adjustment head or row, whatever it was read from (a loaded or new DynamicObject, an object of the entity
 * cache, a query row or a DataSet row), so that the adjustment code reads and writes its fields the same way.
 * A reference field reads as its id through {@link #getBaseDataId(String)}.
 */
public interface IDynamicObjectModel {

    /** What the model wraps: the DynamicObject, or the DataSet row. */
    Object getData();

    /** The value of a field; a field the source does not hold is an error. */
    Object get(String property);

    void set(String property, Object value);

    /** The rows of an entry collection; only whole objects (loaded or new) hold entries. */
    DynamicObjectCollection getDynamicObjectCollection(String property);

    /**
     * A copy of the model. A DynamicObject is copied as a new object (a new key, its fields, and its entry rows
     * too when {@code isOrmCopy}); a DataSet row as a row of the same values.
     */
    IDynamicObjectModel copy(boolean isOrmCopy);

    /** The id of a reference field (the referenced object's key, or the id a flat row holds); 0 when empty. */
    default long getBaseDataId(String property) {
        return toLong(get(property));
    }

    default String getString(String property) {
        Object v = get(property);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v == null ? null : v.toString();
    }

    default long getLong(String property) {
        return toLong(get(property));
    }

    default int getInt(String property) {
        Object v = get(property);
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return (int) toLong(v);
    }

    default boolean getBoolean(String property) {
        Object v = get(property);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** The amount of a field; an empty field is zero. */
    default BigDecimal getBigDecimal(String property) {
        Object v = get(property);
        if (v == null || v instanceof String && ((String) v).trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    /** A value as a long: a referenced object gives its key, an empty value 0. */
    static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
