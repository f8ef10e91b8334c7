package kd.fi.bcm.common.dynamicObjectModel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * A row of a DataSet query. Its fields are those selected (a reference field holds the referenced id, a path such
 * as {@code entity.number} its value); writing a selected field changes the row, writing another field keeps the
 * value beside the row. It holds no entries.
 */
public class DataSetDynamicModel implements IDynamicObjectModel {

    private final Row row;
    private final Map<String, Object> extra = new LinkedHashMap<>(4);

    public DataSetDynamicModel(Row row) {
        this.row = row;
    }

    public RowMeta getRowMeta() {
        return row.getRowMeta();
    }

    @Override
    public Row getData() {
        return row;
    }

    @Override
    public Object get(String property) {
        int index = row.getRowMeta().indexOf(property);
        if (index >= 0) {
            return row.get(index);
        }
        String key = property.toLowerCase();
        if (extra.containsKey(key)) {
            return extra.get(key);
        }
        throw new KDBizException(String.format(ResManager.loadKDString("查询结果行不包含字段%s。",
                "DataSetDynamicModel_0", "fi-bcm-business", new Object[0]), property));
    }

    @Override
    public void set(String property, Object value) {
        int index = row.getRowMeta().indexOf(property);
        if (index >= 0) {
            row.values()[index] = value;
        } else {
            extra.put(property.toLowerCase(), value);
        }
    }

    /** Besides the field itself, the row may hold the id of a reference as {@code field.id}. */
    @Override
    public long getBaseDataId(String property) {
        if (!has(property) && has(property + ".id")) {
            return IDynamicObjectModel.toLong(get(property + ".id"));
        }
        return IDynamicObjectModel.toLong(get(property));
    }

    private boolean has(String property) {
        return row.getRowMeta().indexOf(property) >= 0 || extra.containsKey(property.toLowerCase());
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        throw new KDBizException(String.format(ResManager.loadKDString("查询结果行不包含分录%s。",
                "DataSetDynamicModel_1", "fi-bcm-business", new Object[0]), property));
    }

    /** A copy of the row's values (the key included); a row has no entries to copy. */
    @Override
    public IDynamicObjectModel copy(boolean isOrmCopy) {
        DataSetDynamicModel copy = new DataSetDynamicModel(new Row(row.getRowMeta(), row.values().clone()));
        copy.extra.putAll(extra);
        return copy;
    }

    @Override
    public String toString() {
        return "DataSetDynamicModel" + row + (extra.isEmpty() ? "" : extra.toString());
    }
}
