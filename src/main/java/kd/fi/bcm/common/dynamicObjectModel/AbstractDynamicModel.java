package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * A model over a DynamicObject (a whole object of an entity, or a flat query row). The key names the read that
 * built it: every model of one read shares it, and it appears in the messages about them.
 */
public abstract class AbstractDynamicModel implements IDynamicObjectModel {

    protected final String algoKey;
    protected DynamicObject data;

    protected AbstractDynamicModel(String algoKey, DynamicObject data) {
        if (data == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：数据对象不能为空。",
                    "AbstractDynamicModel_0", "fi-bcm-business", new Object[0]), algoKey));
        }
        this.algoKey = algoKey;
        this.data = data;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    @Override
    public DynamicObject getData() {
        return data;
    }

    @Override
    public Object get(String property) {
        return data.get(property);
    }

    @Override
    public void set(String property, Object value) {
        data.set(property, value);
    }

    /** Besides the field itself, a flat row may hold the id of a reference as {@code field.id} or {@code field_id}. */
    @Override
    public long getBaseDataId(String property) {
        if (!data.containsProperty(property)) {
            if (data.containsProperty(property + ".id")) {
                return IDynamicObjectModel.toLong(data.get(property + ".id"));
            }
            if (data.containsProperty(property + "_id")) {
                return IDynamicObjectModel.toLong(data.get(property + "_id"));
            }
        }
        return IDynamicObjectModel.toLong(data.get(property));
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return data.getDynamicObjectCollection(property);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + algoKey + "]" + data;
    }
}
