package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;

/**
 * A new, not yet saved object of an entity; saving it inserts it.
 */
public class NewDynamicModel extends AbstractDynamicModel {

    /** A new empty object of the entity. */
    public NewDynamicModel(String algoKey, String entityName) {
        super(algoKey, BusinessDataServiceHelper.newDynamicObject(entityName));
    }

    protected NewDynamicModel(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    /**
     * A path through a reference (as a query row names its fields, e.g. {@code entity.id}, {@code entity.number})
     * is not a field of its own: {@code ref.id} sets the reference, other paths are read through the reference and
     * are not stored.
     */
    @Override
    public void set(String property, Object value) {
        int dot = property.indexOf('.');
        if (dot > 0 && !data.containsProperty(property)) {
            if ("id".equalsIgnoreCase(property.substring(dot + 1))) {
                super.set(property.substring(0, dot), value);
            }
            return;
        }
        super.set(property, value);
    }

    @Override
    public IDynamicObjectModel copy(boolean isOrmCopy) {
        return new NewDynamicModel(algoKey, AdjustOperationUtils.copyDynamicObject(data, isOrmCopy));
    }
}
