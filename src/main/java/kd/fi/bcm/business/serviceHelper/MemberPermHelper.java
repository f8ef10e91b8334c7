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
}
