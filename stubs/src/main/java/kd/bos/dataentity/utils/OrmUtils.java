// Stands in for the host platform: copies of entity objects.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    private OrmUtils() {
    }

    /**
     * A copy of the object: its values and (deeply) its entry rows. With {@code onlyDbProperty} false every value
     * is copied; {@code clearPrimaryKeyValue} empties the keys of the copy and its rows so they save as new.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> field : new ArrayList<>(source.values().entrySet())) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(field.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else {
                copy.values().put(field.getKey(), value);
            }
        }
        if (clearPrimaryKeyValue && copy.values().containsKey("id")) {
            copy.values().put("id", null);
        }
        return copy;
    }
}
