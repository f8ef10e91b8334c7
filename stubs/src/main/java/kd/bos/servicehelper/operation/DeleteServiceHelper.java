// Stands in for the host platform: deletes entity rows with their entries.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, Orm.ids(entity, filters, null, -1));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete(type.getFullName(), Arrays.asList(pks));
    }
}
