// Stands in for the host platform: the rows of an entry collection, or a list of query rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, List<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Adds an empty row of the entry's type. */
    public DynamicObject addNew() {
        DynamicObject d = new DynamicObject(type);
        add(d);
        return d;
    }

    /** A collection made without a type takes the type of its first row. */
    @Override
    public boolean add(DynamicObject d) {
        if (type == null && d != null) {
            type = d.getDynamicObjectType();
        }
        if (parent != null && d != null) {
            d.setParent(parent);
        }
        return super.add(d);
    }
}
