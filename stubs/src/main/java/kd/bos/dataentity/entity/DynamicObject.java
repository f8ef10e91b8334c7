// Stands in for the host platform: a map-backed data object of an entity, an entry row or a query row.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.host.EntityMeta;
import kd.bos.host.Orm;
import kd.bos.host.Selection;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        EntityMeta meta = type.meta();
        if (meta != null) {
            for (EntityMeta.Prop p : meta.props.values()) {
                if (type.selects(p.name)) {
                    values.put(p.name, p.defaultValue());
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        String k = name.toLowerCase();
        EntityMeta meta = type.meta();
        return values.containsKey(k) || meta != null && meta.entries.containsKey(k) && type.selects(k);
    }

    /** The raw values, keyed by property (entity) or field key (query). */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        String k = name.toLowerCase();
        EntityMeta meta = type.meta();
        if (meta == null) {
            if (!values.containsKey(k) && k.endsWith(".id") && values.containsKey(k.substring(0, k.length() - 3))) {
                // a query row: a reference selected by its name holds its id
                return values.get(k.substring(0, k.length() - 3));
            }
            if (!values.containsKey(k)) {
                throw new KDException("no field " + name + " in " + type.getName());
            }
            return values.get(k);
        }
        if (meta.entries.containsKey(k)) {
            return getDynamicObjectCollection(k);
        }
        EntityMeta.Prop p = meta.prop(k);
        if (p != null) {
            notSelected(p.name, name);
        }
        if (p == null) {
            EntityMeta.Prop ref = k.endsWith("_id") ? meta.prop(k.substring(0, k.length() - 3)) : null;
            if (ref != null && ref.isRef()) {
                notSelected(ref.name, name);
                Object v = values.get(ref.name);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : ref.refKey(v);
            }
            int dot = k.indexOf('.');
            if (dot > 0) {
                Object head = get(k.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(k.substring(dot + 1)) : null;
            }
            throw new KDException("no property " + name + " in " + type.getFullName());
        }
        Object v = values.get(k);
        if (p.isRef() && v != null && !(v instanceof DynamicObject)) {
            Object key = p.refKey(v);
            v = p.isEmptyRef(key) ? null : Orm.loadRef(p.ref, key, Selection.part(type.selection(), k));
            if (v != null) {
                values.put(k, v);
            }
        }
        return v;
    }

    /** A property the load did not select is not held by the object: the host refuses to read or write it. */
    private void notSelected(String prop, String name) {
        if (!type.selects(prop)) {
            throw new KDException("no property " + name + " in " + type.getFullName() + " as loaded: the load did not select it");
        }
    }

    /** The key a reference property holds when the row it points at is not (yet) saved; null otherwise. */
    private Object danglingRefKey(String name) {
        EntityMeta meta = type.meta();
        EntityMeta.Prop p = meta == null ? null : meta.prop(name.toLowerCase());
        if (p == null || !p.isRef()) {
            return null;
        }
        Object v = values.get(p.name);
        return v == null || v instanceof DynamicObject || p.isEmptyRef(p.refKey(v)) ? null : p.refKey(v);
    }

    public Object get(int index) {
        return get(type.fields().get(index));
    }

    public void set(String name, Object value) {
        String k = name.toLowerCase();
        EntityMeta meta = type.meta();
        if (meta == null) {
            values.put(k, value);
            return;
        }
        if (meta.entries.containsKey(k)) {
            notSelected(k, name);
            DynamicObjectCollection c = getDynamicObjectCollection(k);
            if (c != value) {
                c.clear();
                if (value != null) {
                    for (DynamicObject d : (Iterable<DynamicObject>) value) {
                        c.add(d);
                    }
                }
            }
            return;
        }
        EntityMeta.Prop p = meta.prop(k);
        if (p == null && k.endsWith("_id")) {
            p = meta.prop(k.substring(0, k.length() - 3));
            if (p != null && p.isRef()) {
                notSelected(p.name, name);
                values.put(p.name, value == null ? null : p.refKey(value));
                return;
            }
        }
        if (p == null) {
            throw new KDException("no property " + name + " in " + type.getFullName());
        }
        notSelected(p.name, name);
        if (p.isRef()) {
            values.put(k, value instanceof DynamicObject || value == null ? value : p.refKey(value));
        } else if (value instanceof ILocaleString) {
            values.put(k, ((ILocaleString) value).getLocaleValue());
        } else {
            values.put(k, p.convert(value));
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = name.toLowerCase();
        Object v = values.get(k);
        if (v == null) {
            EntityMeta meta = type.meta();
            if (meta == null || !meta.entries.containsKey(k)) {
                throw new KDException("no entry " + name + " in " + type.getFullName());
            }
            notSelected(k, name);
            v = new DynamicObjectCollection(type.getEntryType(k), this);
            values.put(k, v);
        }
        return (DynamicObjectCollection) v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            v = danglingRefKey(name);
        }
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            v = danglingRefKey(name);
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof String && ((String) v).trim().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || v instanceof String && ((String) v).trim().isEmpty()) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
