// Stands in for the host platform: the data behind an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity();

    /** The value of a field of the form's data. */
    default Object getValue(String name) {
        return getDataEntity().get(name);
    }

    /** The rows of an entry collection of the form's data. */
    default DynamicObjectCollection getEntryEntity(String name) {
        return getDataEntity().getDynamicObjectCollection(name);
    }
}
