// Stands in for the host platform: writes a user's data file into the database.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * {@code {"bcm_model": [{"id": 1, "number": "M1", "model": 1, "entryentity": [{...}]}], "t_bcm_x": [{"fid": 1}]}}:
 * a key naming an entity is saved through the ORM (references by id, entries as arrays); a key naming a table is
 * inserted as it stands, each field a column (the leading {@code f} may be left out).
 */
final class DataLoader {

    private DataLoader() {
    }

    static void load(JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            JSONArray rows = (JSONArray) e.getValue();
            if (EntityMeta.exists(key)) {
                EntityMeta meta = EntityMeta.of(key);
                for (Object row : rows) {
                    DynamicObject d = new DynamicObject(new DynamicObjectType(meta));
                    fill(d, meta, (JSONObject) row);
                    Orm.save(d);
                }
            } else {
                for (Object row : rows) {
                    insert(key, (JSONObject) row);
                }
            }
        }
    }

    private static void fill(DynamicObject d, EntityMeta meta, JSONObject row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            EntityMeta entry = meta.entries.get(f.getKey().toLowerCase());
            if (entry != null) {
                DynamicObjectCollection c = d.getDynamicObjectCollection(entry.entryName());
                for (Object r : (JSONArray) f.getValue()) {
                    DynamicObject er = c.addNew();
                    fill(er, entry, (JSONObject) r);
                }
            } else {
                d.set(f.getKey(), f.getValue());
            }
        }
    }

    private static void insert(String table, JSONObject row) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<String> known = new ArrayList<>();
        for (Object[] c : Store.query("SELECT column_name FROM information_schema.columns WHERE table_name = ?",
                table.toLowerCase()).rows) {
            known.add(c[0].toString().toLowerCase());
        }
        for (Map.Entry<String, Object> f : row.entrySet()) {
            String col = f.getKey().toLowerCase();
            cols.add(known.contains(col) || !known.contains("f" + col) ? col : "f" + col);
            vals.add(f.getValue());
        }
        Store.execute("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + Orm.marks(cols.size()) + ")",
                vals.toArray());
    }
}
