// Stands in for the host platform: the type of a DynamicObject, an entity of the schema or the fields of a query.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONCreator;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.host.EntityMeta;
import kd.bos.host.Selection;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final transient EntityMeta meta;
    private final List<String> fields;
    /** What a load with a field list selected of the entity; null when every property. */
    private final Selection selection;

    /** The type of an entity or entry of the schema. */
    public DynamicObjectType(EntityMeta meta) {
        this(meta, null);
    }

    /** The type of an entity or entry loaded with a field list: the selected properties only. */
    public DynamicObjectType(EntityMeta meta, Selection selection) {
        this.name = meta.name;
        this.meta = meta;
        this.selection = selection;
        this.fields = new ArrayList<>();
        meta.props.keySet().stream().filter(this::selects).forEach(fields::add);
    }

    /** The type of the rows of a query: just the keys of its fields; also the type a JSON argument gives by its name. */
    @JSONCreator
    public DynamicObjectType(String name, List<String> fields) {
        this.name = name;
        this.meta = null;
        this.fields = fields;
        this.selection = null;
    }

    public String getName() {
        return meta != null && meta.parent != null ? meta.entryName() : name;
    }

    /** The entity name, {@code entity.entry} for an entry. */
    public String getFullName() {
        return name;
    }

    public EntityMeta meta() {
        return meta;
    }

    public List<String> fields() {
        return fields;
    }

    /** What was selected of the entity (null: every property). */
    public Selection selection() {
        return selection;
    }

    /** Whether objects of this type hold the property or entry collection (one not selected by the load is not held). */
    public boolean selects(String prop) {
        return Selection.selects(selection, prop.toLowerCase());
    }

    public DynamicObjectType getEntryType(String entry) {
        String k = entry.toLowerCase();
        EntityMeta e = meta == null ? null : meta.entries.get(k);
        return e == null || !selects(k) ? null : new DynamicObjectType(e, Selection.part(selection, k));
    }

    /** The entity's fields and its entries' fields by name, in column order, each with its column; keys are no fields. */
    public Map<String, Object> getAllFields() {
        Map<String, Object> all = new LinkedHashMap<>();
        if (meta == null) {
            fields.forEach(f -> all.put(f, f));
            return all;
        }
        meta.props.values().stream().filter(p -> !p.column.equals(meta.pk)).forEach(p -> all.put(p.name, p.column));
        for (EntityMeta entry : meta.entries.values()) {
            entry.props.values().stream().filter(p -> !p.column.equals(entry.pk)).forEach(p -> all.putIfAbsent(p.name, p.column));
        }
        return all;
    }

    /** The properties of the entity (its fields, then its entries), each known by its name. */
    public List<IMetadata> getProperties() {
        List<IMetadata> props = new ArrayList<>();
        fields.forEach(f -> props.add(() -> f));
        if (meta != null) {
            meta.entries.keySet().stream().filter(this::selects).forEach(e -> props.add(() -> e));
        }
        return props;
    }
}
