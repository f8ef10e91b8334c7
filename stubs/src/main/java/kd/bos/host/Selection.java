// Stands in for the host platform: the properties a load selects, read off its field list.
package kd.bos.host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The properties of an entity that a load with a field list selects ({@code "id,number,entity.number,entryentity.seq"}).
 * A property named on its own is selected whole (a reference with every field of the row it points at, an entry
 * collection with every field of its rows); a dotted path selects the reference or entry collection with only the
 * fields named below it. The key is always selected. No field list selects everything.
 */
public final class Selection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Selection> parts = new LinkedHashMap<>();
    private boolean whole;

    private Selection() {
    }

    /** The selection of a field list; null (everything) when there is none. */
    public static Selection of(String fields) {
        if (fields == null || fields.trim().isEmpty()) {
            return null;
        }
        Selection root = new Selection();
        for (String f : fields.split(",")) {
            String path = f.trim().split("\\s+")[0].toLowerCase(Locale.ENGLISH);
            if (path.isEmpty()) {
                continue;
            }
            Selection s = root;
            for (String name : path.split("\\.")) {
                s = s.parts.computeIfAbsent(name, k -> new Selection());
            }
            s.whole = true;
        }
        return root;
    }

    /**
     * The selection with each field named by its bare key placed under the entry collection that holds it: field
     * keys are unique within an entity, so {@code forbiddentype} is {@code forbiddenrecords.forbiddentype}.
     */
    public static Selection resolve(Selection s, EntityMeta meta) {
        if (s == null || s.whole) {
            return null;
        }
        Selection out = new Selection();
        s.parts.forEach((name, part) -> {
            EntityMeta entry = meta.prop(name) != null || meta.entries.containsKey(name) ? null : holder(meta, name);
            Selection at = out;
            if (entry != null) {
                // the path from this entity down to the entry that holds the field
                List<String> path = new ArrayList<>();
                for (EntityMeta e = entry; e != meta; e = e.parent) {
                    path.add(0, e.entryName());
                }
                for (String step : path) {
                    at = at.parts.computeIfAbsent(step, k -> new Selection());
                }
            }
            Selection mine = at.parts.computeIfAbsent(name, k -> new Selection());
            mine.whole |= part.whole;
            part.parts.forEach((k, v) -> merge(mine, k, v));
        });
        for (Map.Entry<String, EntityMeta> e : meta.entries.entrySet()) {
            Selection part = out.parts.get(e.getKey());
            if (part != null && !part.whole) {
                out.parts.put(e.getKey(), resolveEntry(part, e.getValue()));
            }
        }
        return out;
    }

    private static Selection resolveEntry(Selection part, EntityMeta entry) {
        Selection r = resolve(part, entry);
        return r == null ? part : r;
    }

    private static void merge(Selection into, String name, Selection part) {
        Selection mine = into.parts.computeIfAbsent(name, k -> new Selection());
        mine.whole |= part.whole;
        part.parts.forEach((k, v) -> merge(mine, k, v));
    }

    /** The entry collection (at any depth) holding a field of this key; null when none does. */
    private static EntityMeta holder(EntityMeta meta, String name) {
        for (EntityMeta entry : meta.entries.values()) {
            if (entry.prop(name) != null) {
                return entry;
            }
            EntityMeta deeper = holder(entry, name);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    /** Whether a selection (null is everything) holds the property. */
    public static boolean selects(Selection s, String prop) {
        return s == null || "id".equals(prop) || s.parts.containsKey(prop);
    }

    /** What is selected of a reference or entry collection (null: everything). */
    public static Selection part(Selection s, String prop) {
        Selection p = s == null ? null : s.parts.get(prop);
        return p == null || p.whole ? null : p;
    }
}
