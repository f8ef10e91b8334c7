package kd.fi.bcm.business.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads which user groups a user is put in (the host's user-group members, {@code bos_usergroupstaff}).
 */
public class UserDistributeServiceHelper {

    private static final String USER_GROUP_STAFF = "bos_usergroupstaff";

    private UserDistributeServiceHelper() {
    }

    /**
     * The ids of the groups the user is a direct member of; parent groups are not included. The set may be
     * changed by the caller.
     */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(USER_GROUP_STAFF, "usergroup",
                new QFilter("user", "=", userId).toArray())) {
            long groupId = row.getLong("usergroup");
            if (groupId != 0L) {
                groupIds.add(groupId);
            }
        }
        return groupIds;
    }
}
