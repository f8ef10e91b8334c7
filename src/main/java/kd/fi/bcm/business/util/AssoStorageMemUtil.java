package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.QFBuilder;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Members stored with another member (copies of orgs under another parent): dimension, member, the member whose
 * data it shows.
 */
public class AssoStorageMemUtil {

    private AssoStorageMemUtil() {
    }

    /** Every org copy of the model: (Entity, copy's parent_number, base org number). */
    public static Table<String, String, String> getAllAssoMembers(String modelNumber) {
        return getAllAssoMembersExcludeOrg(modelNumber, null);
    }

    /** As getAllAssoMembers, without the copies of the org. */
    public static Table<String, String, String> getAllAssoMembersExcludeOrg(String modelNumber, String orgNumber) {
        Table<String, String, String> members = HashBasedTable.create();
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number,parent.number,copyfrom.number",
                new QFBuilder("model.number", "=", modelNumber).and("copyfrom", "!=", 0L).toArray())) {
            String base = org.getString("copyfrom.number");
            if (!base.equals(orgNumber)) {
                members.put(PresetConstant.ENTITY_DIM, org.getString("parent.number") + "_" + org.getString("number"), base);
            }
        }
        return members;
    }
}
