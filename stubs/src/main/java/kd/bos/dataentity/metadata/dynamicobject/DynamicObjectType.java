// Stands in for the host platform: the type of a DynamicObject, an entity of the schema or the fields of a query.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.host.EntityMeta;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final transient EntityMeta meta;
    private final List<String> fields;

    /** The type of an entity or entry of the schema. */
    public DynamicObjectType(EntityMeta meta) {
        this.name = meta.name;
        this.meta = meta;
        this.fields = new ArrayList<>(meta.props.keySet());
    }

    /** The type of the rows of a query: just the keys of its fields. */
    public DynamicObjectType(String name, List<String> fields) {
        this.name = name;
        this.meta = null;
        this.fields = fields;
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

    public DynamicObjectType getEntryType(String entry) {
        EntityMeta e = meta == null ? null : meta.entries.get(entry.toLowerCase());
        return e == null ? null : new DynamicObjectType(e);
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
            meta.entries.keySet().forEach(e -> props.add(() -> e));
        }
        return props;
    }
}
