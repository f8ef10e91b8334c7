package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;

/**
 * A whole object loaded from the database (with its entries); fields are read and written on it, and it is saved
 * as it is.
 */
public class LoadDynamicModel extends AbstractDynamicModel {

    public LoadDynamicModel(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    @Override
    public IDynamicObjectModel copy(boolean isOrmCopy) {
        return new LoadDynamicModel(algoKey, AdjustOperationUtils.copyDynamicObject(data, isOrmCopy));
    }
}
