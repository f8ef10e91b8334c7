// Stands in for the host platform: the permission service, here whether a user is an administrator by its user data.
package kd.bos.servicehelper.permission;

import kd.bos.host.Store;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** Whether the user is marked an administrator in the host's users ({@code t_sec_user.fisadmin}). */
    public static boolean isAdminUser(long userId) {
        return !Store.query("SELECT 1 FROM t_sec_user WHERE fid = ? AND fisadmin = '1'", userId).rows.isEmpty();
    }
}
