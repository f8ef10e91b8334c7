package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;

/**
 * A flat row of an ORM query: the fields asked for, keyed as written (e.g. {@code entity.number}); a reference
 * field holds the referenced id. It holds no entries.
 */
public class QueryDynamicModel extends AbstractDynamicModel {

    public QueryDynamicModel(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：查询结果行不包含分录%2$s。",
                "QueryDynamicModel_0", "fi-bcm-business", new Object[0]), algoKey, property));
    }

    @Override
    public IDynamicObjectModel copy(boolean isOrmCopy) {
        return new QueryDynamicModel(algoKey, AdjustOperationUtils.copyDynamicObject(data, false));
    }
}
