// Stands in for the host platform: the log store's ORM (log entities kept in the one database).
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class LogORM {

    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    /** Inserts log rows (new ids where they have none). */
    public void insert(List<DynamicObject> rows) {
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    public int delete(String entity, QFilter[] filters) {
        return DeleteServiceHelper.delete(entity, filters);
    }
}
