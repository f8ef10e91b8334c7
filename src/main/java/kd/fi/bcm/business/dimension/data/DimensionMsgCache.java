package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions of a model, read once.
 */
public class DimensionMsgCache {

    private final Map<String, Long> dimIds = new HashMap<>(16);

    public DimensionMsgCache(Long modelId) {
        QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter("model", "=", modelId).toArray())
                .forEach(d -> dimIds.put(d.getString("number"), d.getLong("id")));
    }

    /** The id of the dimension with this number, 0 when the model has none. */
    public long getDimId(String number) {
        return dimIds.getOrDefault(number, 0L);
    }
}
