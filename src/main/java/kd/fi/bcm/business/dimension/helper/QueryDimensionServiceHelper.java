package kd.fi.bcm.business.dimension.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;

/**
 * Reads the dimensions of a model.
 */
public class QueryDimensionServiceHelper {

    private QueryDimensionServiceHelper() {
    }

    /**
     * The model's dimensions in their order, by id (as text): (number, short number, member entity).
     */
    public static Map<String, Tuple<String, String, String>> getDimensionsInfo(Long modelId) {
        Map<String, Tuple<String, String, String>> result = new LinkedHashMap<>(16);
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber,membermodel",
                new QFilter[]{new QFilter("model", QCP.equals, modelId)}, "dseq")) {
            result.put(d.getString("id"), Tuple.create(d.getString("number"), d.getString("shortnumber"), d.getString("membermodel")));
        }
        return result;
    }
}
