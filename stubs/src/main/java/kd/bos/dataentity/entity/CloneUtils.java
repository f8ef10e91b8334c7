// Stands in for the host platform: deep copies of entity objects.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    /** {@code clearPrimaryKeyValue}: the copy and its entry rows get no keys, so they save as new rows. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return OrmUtils.clone(source, onlyDbProperty, clearPrimaryKeyValue);
    }

    public Object clone(DynamicObjectType type, DynamicObject source) {
        return OrmUtils.clone(source, onlyDbProperty, clearPrimaryKeyValue);
    }
}
