// Stands in for the host platform: writes entity objects straight to the database, without running operations.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves and deletes through the ORM of the one database, in the current transaction.
 */
public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static void save(DynamicObjectType type, Object[] objects) {
        SaveServiceHelper.save(type, objects);
    }

    public static void save(DynamicObjectType type, DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        DeleteServiceHelper.delete(type, pks);
    }

    public static void delete(String entity, QFilter[] filters) {
        DeleteServiceHelper.delete(entity, filters);
    }

    /** The stand-in keeps no entity cache: every load reads the database. */
    public static void clearDataEntityCache(DynamicObjectType type) {
    }
}
