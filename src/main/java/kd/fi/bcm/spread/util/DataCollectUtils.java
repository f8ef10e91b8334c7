package kd.fi.bcm.spread.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member mappings of data collection (bcm_membermapentity).
 */
public class DataCollectUtils {

    private DataCollectUtils() {
    }

    /**
     * For each member number of the dimension, the number it maps to for data collection (asstmember of
     * its mapping in the model); a member without a mapping maps to itself.
     */
    public static Map<String, String> getDimMemMapByNum(long modelId, List<String> memberNumbers, String dimNumber) {
        Map<String, String> result = new HashMap<>(memberNumbers.size() * 2);
        memberNumbers.forEach(n -> result.put(n, n));
        QFilter[] filters = {new QFilter("model", QCP.equals, modelId), new QFilter("bcmdim.number", QCP.equals, dimNumber),
                new QFilter("bcmmember", QCP.in, memberNumbers)};
        for (DynamicObject row : QueryServiceHelper.query("bcm_membermapentity", "bcmmember,asstmember", filters)) {
            String asst = row.getString("asstmember");
            if (asst != null && !asst.isEmpty()) {
                result.put(row.getString("bcmmember"), asst);
            }
        }
        return result;
    }
}
