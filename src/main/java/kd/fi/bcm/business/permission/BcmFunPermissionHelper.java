package kd.fi.bcm.business.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Function permissions granted through roles. A user is given a role on a member of a dimension type
 * ({@code perm_userrole}; for dimension type bcm_model the member is a model), and a role holds
 * permission items on entities ({@code perm_roleperm}).
 */
public class BcmFunPermissionHelper {

    private BcmFunPermissionHelper() {
    }

    /**
     * The models of the application on which the user has a role (given on dimension type dimType)
     * that holds permission item permItemId on entity.
     */
    public static Set<Long> getRoleModel(long userId, String dimType, ApplicationTypeEnum app, String entity, String permItemId) {
        Map<String, Set<Long>> role2Models = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role,org", new QFilter[]{
                new QFilter("user", QCP.equals, userId), new QFilter("dimtype", QCP.equals, dimType)})) {
            role2Models.computeIfAbsent(row.getString("role"), k -> new HashSet<>(16)).add(row.getLong("org"));
        }
        Set<Long> models = new LinkedHashSet<>(16);
        if (role2Models.isEmpty()) {
            return models;
        }
        Set<Long> candidates = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("perm_roleperm", "roleid", new QFilter[]{
                new QFilter("roleid", QCP.in, role2Models.keySet()),
                new QFilter("roleperm.entity", QCP.equals, entity),
                new QFilter("roleperm.permitem", QCP.equals, permItemId)})) {
            candidates.addAll(role2Models.getOrDefault(row.getString("roleid"), new HashSet<>(0)));
        }
        if (candidates.isEmpty()) {
            return models;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_model", "id", new QFilter[]{
                new QFilter("id", QCP.in, candidates), new QFilter("reporttype", QCP.equals, app.getOIndex())}, "id")) {
            models.add(row.getLong("id"));
        }
        return models;
    }
}
