package kd.fi.bcm.business.serviceHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;

/**
 * Member-permission lookups. A model's administrators are the users and user groups listed in its
 * {@code bcm_modelperm} rows; an administrator of a model holds every member right in it.
 */
public class MemberPermHelper {

    private static final String MODEL_PERM = "bcm_modelperm";

    private MemberPermHelper() {
    }

    /**
     * The ids of the models the current user administers, directly or through a user group, in id
     * order; the set may be changed by the caller.
     */
    public static Set<Long> getLimitedModelListByUser() {
        return adminModels(RequestContext.get().getCurrUserId());
    }

    /**
     * Whether the current user administers the model.
     */
    public static boolean isModelAdmin(Long modelId) {
        return modelId != null && adminModels(RequestContext.get().getCurrUserId()).contains(modelId);
    }

    /**
     * Whether the user administers the model (its id as text), and so holds the root of every member
     * tree in it.
     */
    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        return modelId != null && !modelId.trim().isEmpty() && adminModels(userId).contains(Long.parseLong(modelId.trim()));
    }

    private static Set<Long> adminModels(long userId) {
        Set<Long> users = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        users.add(userId);
        Set<Long> models = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MODEL_PERM, "model", new QFilter[]{
                new QFilter("modelpermentry.eusers", QCP.in, users)}, "model")) {
            long model = row.getLong("model");
            if (model != 0L) {
                models.add(model);
            }
        }
        return models;
    }

    /**
     * The orgs excepted from the model parameter CM021 (send back checks the parent's write permission): they are
     * checked on the org itself.
     */
    public static Set<String> getExceptOrgs(Long modelId) {
        Set<String> orgs = ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM021").p2;
        return orgs == null ? new LinkedHashSet<>(8) : new LinkedHashSet<>(orgs);
    }

    /**
     * For each org number, the users that hold read or write permission on the org in the model (bcm_memberperm,
     * permtype '2' or '3', given to the user); orgs without such users are absent.
     */
    public static java.util.Map<String, Set<Long>> getHasEntityPermByNumber(Long modelId, java.util.List<String> orgNumbers) {
        java.util.Map<String, Set<Long>> result = new java.util.HashMap<>(16);
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return result;
        }
        java.util.Map<Long, String> id2Number = new java.util.HashMap<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter[]{
                new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.in, orgNumbers)})) {
            id2Number.put(org.getLong("id"), org.getString("number"));
        }
        if (id2Number.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "memberid,userid", new QFilter[]{
                new QFilter("model", QCP.equals, modelId), new QFilter("memberid", QCP.in, id2Number.keySet()),
                new QFilter("permtype", QCP.in, java.util.Arrays.asList("2", "3"))})) {
            result.computeIfAbsent(id2Number.get(row.getLong("memberid")), k -> new LinkedHashSet<>(8)).add(row.getLong("userid"));
        }
        return result;
    }
}
