// Stands in for the host platform: saves entity objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Orm;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject d : objects) {
                    Orm.save(d);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    public static DynamicObject[] save(DynamicObjectType type, Object[] objects) {
        DynamicObject[] ds = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ds[i] = (DynamicObject) objects[i];
        }
        return save(ds);
    }

    /** The options do not change how this host saves. */
    public static DynamicObject[] save(DynamicObject[] objects, kd.bos.dataentity.OperateOption option) {
        return save(objects);
    }

    public static void update(DynamicObject[] objects, kd.bos.dataentity.OperateOption option) {
        save(objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    /** The stand-in keeps no entity cache: every load reads the database. */
    public static void clearDataEntityCache(String entity) {
    }
}
