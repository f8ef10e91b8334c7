// Stands in for the host platform: the type of the rows of an entry (a grid) on a form, named fields.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntryType(String name, List<String> fields) {
        super(name, fields);
    }
}
