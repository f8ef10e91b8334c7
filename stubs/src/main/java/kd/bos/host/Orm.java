// Stands in for the host platform: reads and writes entities (with their entries) on the schema's tables.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Orm {

    private Orm() {
    }

    /** Flat rows of the fields asked for, keyed as the fields are written (or by their alias). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Store.Result r = select(entity, fields, filters, orderBy, top);
        List<String> keys = new ArrayList<>(Arrays.asList(r.names));
        DynamicObjectType type = new DynamicObjectType(entity, keys);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Object[] row : r.rows) {
            DynamicObject d = new DynamicObject(type);
            for (int i = 0; i < keys.size(); i++) {
                d.values().put(keys.get(i).toLowerCase(), row[i]);
            }
            out.add(d);
        }
        return out;
    }

    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Store.Result r = select(entity, fields, filters, orderBy, top);
        return new DataSet(r.names, r.types, r.rows);
    }

    private static Store.Result select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        OrmSql q = new OrmSql(entity);
        List<OrmSql.Field> fs = q.fields(fields == null || fields.trim().isEmpty() ? "id" : fields);
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < fs.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(fs.get(i).sql).append(" AS \"").append(fs.get(i).key).append('"');
        }
        sql.append(q.from()).append(where).append(order);
        if (top > 0) {
            sql.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        Store.Result r = Store.query(sql.toString(), q.params.toArray());
        for (int i = 0; i < fs.size(); i++) {
            r.names[i] = fs.get(i).key;
            EntityMeta.Prop p = fs.get(i).prop;
            if (p != null && p.sqlType == java.sql.Types.BOOLEAN) {
                // a check box reads as a Boolean, as the host gives it
                for (Object[] row : r.rows) {
                    row[i] = row[i] == null ? null : p.convert(row[i]);
                }
            }
        }
        return r;
    }

    /** Keys of the rows that meet the filters, in order, each once. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        OrmSql q = new OrmSql(entity);
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        String sql = "SELECT t0." + q.root().pk + q.from() + where + order;
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Object[] row : Store.query(sql, q.params.toArray()).rows) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ids(entity, filters, null, 1).isEmpty();
    }

    /** Whole objects with their entries; references come as ids and load when read. */
    public static List<DynamicObject> load(String entity, Collection<?> ids) {
        return load(entity, ids, null);
    }

    /**
     * Objects holding the properties and entries selected (every one when the selection is null); a reference
     * comes as its id and loads, with what was selected of it, when read.
     */
    public static List<DynamicObject> load(String entity, Collection<?> ids, Selection selection) {
        EntityMeta meta = EntityMeta.of(entity);
        selection = Selection.resolve(selection, meta);
        List<DynamicObject> out = new ArrayList<>();
        if (ids.isEmpty()) {
            return out;
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (List<Object> part : chunks(new ArrayList<>(ids))) {
            String sql = "SELECT * FROM " + meta.table + " WHERE " + meta.pk + " IN (" + marks(part.size()) + ")";
            Store.Result r = Store.query(sql, part.toArray());
            for (DynamicObject d : toObjects(new DynamicObjectType(meta, selection), r)) {
                byId.put(d.getPkValue(), d);
            }
        }
        for (Object id : ids) {
            DynamicObject d = byId.get(id instanceof Number ? (Object) ((Number) id).longValue() : id);
            if (d != null) {
                out.add(d);
            }
        }
        return out;
    }

    public static DynamicObject loadRef(String entity, Object id) {
        return loadRef(entity, id, null);
    }

    public static DynamicObject loadRef(String entity, Object id, Selection selection) {
        List<DynamicObject> l = load(entity, Arrays.asList(id), selection);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<DynamicObject> toObjects(DynamicObjectType type, Store.Result r) {
        EntityMeta meta = type.meta();
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Object[] row : r.rows) {
            DynamicObject d = new DynamicObject(type);
            for (int i = 0; i < r.names.length; i++) {
                String col = r.names[i];
                for (EntityMeta.Prop p : meta.props.values()) {
                    if (p.column.equals(col) && type.selects(p.name)) {
                        d.values().put(p.name, p.isRef() ? (row[i] == null ? null : p.refKey(row[i])) : p.convert(row[i]));
                    }
                }
            }
            out.add(d);
            byPk.put(d.getPkValue(), d);
        }
        for (EntityMeta entry : meta.entries.values()) {
            DynamicObjectType entryType = type.getEntryType(entry.entryName());
            if (entryType == null) {
                continue;
            }
            for (DynamicObject d : out) {
                d.getDynamicObjectCollection(entry.entryName());
            }
            if (byPk.isEmpty()) {
                continue;
            }
            for (List<Object> part : chunks(new ArrayList<>(byPk.keySet()))) {
                String order = entry.prop("seq") != null ? ", fseq" : "";
                String sql = "SELECT * FROM " + entry.table + " WHERE " + entry.parentColumn + " IN (" + marks(part.size())
                        + ") ORDER BY " + entry.parentColumn + order + ", " + entry.pk;
                Store.Result er = Store.query(sql, part.toArray());
                int parentIdx = Arrays.asList(er.names).indexOf(entry.parentColumn);
                List<DynamicObject> rows = toObjects(entryType, er);
                for (int i = 0; i < rows.size(); i++) {
                    Object parentPk = er.rows.get(i)[parentIdx];
                    DynamicObject p = byPk.get(parentPk instanceof Number ? (Object) ((Number) parentPk).longValue() : parentPk);
                    p.getDynamicObjectCollection(entry.entryName()).add(rows.get(i));
                }
            }
        }
        return out;
    }

    /** Inserts new objects and updates stored ones; entry rows are written anew. */
    public static void save(DynamicObject d) {
        write(d.getDynamicObjectType().meta(), d, null);
    }

    private static void write(EntityMeta meta, DynamicObject d, Object parentPk) {
        Object pk = d.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            pk = Store.newId();
            d.values().put("id", pk);
        }
        DynamicObjectType type = d.getDynamicObjectType();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (EntityMeta.Prop p : meta.props.values()) {
            if (!type.selects(p.name)) {
                // not loaded: the stored value stays
                continue;
            }
            cols.add(p.column);
            Object v = d.values().get(p.name);
            if (p.isRef()) {
                v = p.refKey(v);
            }
            vals.add(Store.toSql(v));
        }
        if (parentPk != null) {
            cols.add(meta.parentColumn);
            vals.add(parentPk);
        }
        boolean stored = !Store.query("SELECT 1 FROM " + meta.table + " WHERE " + meta.pk + " = ?", pk).rows.isEmpty();
        if (stored) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(meta.table).append(" SET ");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(cols.get(i)).append(" = ?");
            }
            vals.add(pk);
            Store.execute(sql.append(" WHERE ").append(meta.pk).append(" = ?").toString(), vals.toArray());
        } else {
            Store.execute("INSERT INTO " + meta.table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")",
                    vals.toArray());
        }
        for (EntityMeta entry : meta.entries.values()) {
            Object rows = d.values().get(entry.entryName());
            if (rows == null) {
                continue;
            }
            DynamicObjectCollection c = (DynamicObjectCollection) rows;
            if (c.getDynamicObjectType() != null && c.getDynamicObjectType().selection() != null) {
                // rows loaded with some of their fields: the held rows are updated, the others deleted
                deleteOtherEntries(entry, pk, c);
            } else {
                deleteEntries(entry, Arrays.asList(pk));
            }
            int seq = 0;
            for (DynamicObject row : c) {
                seq++;
                if (entry.prop("seq") != null && row.getDynamicObjectType().selects("seq") && row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                write(entry, row, pk);
            }
        }
    }

    private static void deleteOtherEntries(EntityMeta meta, Object parentPk, List<DynamicObject> held) {
        LinkedHashSet<Object> keep = new LinkedHashSet<>();
        for (DynamicObject row : held) {
            Object pk = row.getPkValue();
            if (pk != null) {
                keep.add(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk);
            }
        }
        List<Object> gone = new ArrayList<>();
        for (Object[] r : Store.query("SELECT " + meta.pk + " FROM " + meta.table + " WHERE " + meta.parentColumn + " = ?",
                parentPk).rows) {
            if (!keep.contains(r[0] instanceof Number ? (Object) ((Number) r[0]).longValue() : r[0])) {
                gone.add(r[0]);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (EntityMeta sub : meta.entries.values()) {
            deleteEntries(sub, gone);
        }
        for (List<Object> part : chunks(gone)) {
            Store.execute("DELETE FROM " + meta.table + " WHERE " + meta.pk + " IN (" + marks(part.size()) + ")", part.toArray());
        }
    }

    private static void deleteEntries(EntityMeta meta, List<Object> parentPks) {
        for (EntityMeta sub : meta.entries.values()) {
            List<Object> own = new ArrayList<>();
            for (List<Object> part : chunks(parentPks)) {
                for (Object[] r : Store.query("SELECT " + meta.pk + " FROM " + meta.table + " WHERE " + meta.parentColumn
                        + " IN (" + marks(part.size()) + ")", part.toArray()).rows) {
                    own.add(r[0]);
                }
            }
            if (!own.isEmpty()) {
                deleteEntries(sub, own);
            }
        }
        for (List<Object> part : chunks(parentPks)) {
            Store.execute("DELETE FROM " + meta.table + " WHERE " + meta.parentColumn + " IN (" + marks(part.size()) + ")",
                    part.toArray());
        }
    }

    /** Deletes the rows with these keys and their entries; returns how many rows of the entity went. */
    public static int delete(String entity, Collection<?> ids) {
        EntityMeta meta = EntityMeta.of(entity);
        if (ids.isEmpty()) {
            return 0;
        }
        int n = 0;
        List<Object> all = new ArrayList<>(ids);
        for (EntityMeta entry : meta.entries.values()) {
            deleteEntries(entry, all);
        }
        for (List<Object> part : chunks(all)) {
            n += Store.execute("DELETE FROM " + meta.table + " WHERE " + meta.pk + " IN (" + marks(part.size()) + ")",
                    part.toArray());
        }
        return n;
    }

    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i > 0 ? ",?" : "?");
        }
        return sb.toString();
    }

    private static List<List<Object>> chunks(List<Object> all) {
        List<List<Object>> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i += 500) {
            out.add(all.subList(i, Math.min(all.size(), i + 500)));
        }
        return out;
    }
}
