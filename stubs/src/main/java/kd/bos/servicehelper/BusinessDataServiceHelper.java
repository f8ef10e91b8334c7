// Stands in for the host platform: loads entity objects (with the properties a field list selects) and creates them.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityMeta;
import kd.bos.host.Orm;
import kd.bos.host.Selection;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(EntityMeta.of(entity)));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Orm.load(entity, Orm.ids(entity, filters, orderBy, top), Selection.of(fields)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type.getFullName(), Arrays.asList(pks), type.selection()).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> l = Orm.load(entity, Arrays.asList(pk));
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        List<DynamicObject> l = Orm.load(entity, Arrays.asList(pk), Selection.of(fields));
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] l = load(entity, fields, filters, null, 1);
        return l.length == 0 ? null : l[0];
    }

    /**
     * This stub reads the store on every call and keeps no cache, while the platform's FromCache
     * loaders can serve objects from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    /**
     * There is no cache here either. The rows come back keyed by primary key, in the order the
     * load returned them.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(load(entity, fields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return byPk(load(entity, fields, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(Orm.load(entity, Arrays.asList(pks)).toArray(new DynamicObject[0]));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] rows) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject d : rows) {
            m.put(d.getPkValue(), d);
        }
        return m;
    }
}
