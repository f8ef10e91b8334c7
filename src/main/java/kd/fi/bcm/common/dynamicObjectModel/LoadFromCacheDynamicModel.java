package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;

/**
 * An object of the entity cache. The cached object is shared with every other reader, so it is only read: the
 * first write makes a private copy (same key) that this model reads and writes from then on.
 */
public class LoadFromCacheDynamicModel extends AbstractDynamicModel {

    private boolean ownCopy;

    public LoadFromCacheDynamicModel(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    @Override
    public void set(String property, Object value) {
        if (!ownCopy) {
            Object pk = data.getPkValue();
            DynamicObject copy = AdjustOperationUtils.copyDynamicObject(data, true);
            copy.set("id", pk);
            data = copy;
            ownCopy = true;
        }
        super.set(property, value);
    }

    /** A copy is a new object of its own, no longer the cached one. */
    @Override
    public IDynamicObjectModel copy(boolean isOrmCopy) {
        return new LoadDynamicModel(algoKey, AdjustOperationUtils.copyDynamicObject(data, isOrmCopy));
    }
}
