package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Keeps model administrators fully entitled when a feature comes under permission control: every administrator
 * of a model of application {@link #app} (the users of bcm_modelperm) gets, on that model, each permission item
 * that the entity types of app {@link #appId} offer. Subclasses set both fields in {@code upgrade()} and return
 * {@link #upgradeStart()}. Rights already held are kept and not added twice, so the upgrade may run again.
 */
public class CommonAdminPermUpgradeService extends BcmUpgradeService {

    /** Rights on a model are given on the model dimension. */
    private static final String DIM_TYPE = "bcm_model";
    /** The control mode of a user's own right. */
    private static final String CONTROL_MODE = "10";
    private static final String SYMBOL = "###";

    private final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

    /** The application whose models are upgraded. */
    protected ApplicationTypeEnum app;
    /** The host app (bizapp) whose permission items the administrators get. */
    protected String appId;

    /**
     * Runs the upgrade for {@link #app} and {@link #appId} in one transaction.
     *
     * @return the runner's success result, with a line on what was added under "log"
     */
    protected Map<String, Object> upgradeStart() {
        if (app == null || appId == null || appId.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("升级未指定应用。", "CommonAdminPermUpgradeService_0",
                    "fi-bcm-business", new Object[0]));
        }
        log.startWatch();
        List<String[]> rights = queryAppRights();
        Map<Long, Set<Long>> admins = queryModelAdmins();
        int added = 0;
        int users = 0;
        try (TXHandle tx = TX.required()) {
            try {
                List<DynamicObject> changed = new ArrayList<>();
                for (Map.Entry<Long, Set<Long>> model : admins.entrySet()) {
                    for (Long userId : model.getValue()) {
                        DynamicObject perm = loadUserPerm(userId, model.getKey());
                        int n = addRights(perm, rights);
                        if (n > 0) {
                            changed.add(perm);
                            added += n;
                            users++;
                        }
                    }
                }
                if (!changed.isEmpty()) {
                    SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        String line = String.format(ResManager.loadKDString("应用%1$s：%2$s个模型的管理员中%3$s人新增%4$s项权限。",
                "CommonAdminPermUpgradeService_1", "fi-bcm-business", new Object[0]), appId, admins.size(), users, added);
        log.infoEnd(line);
        Map<String, Object> result = success();
        result.put("log", line);
        return result;
    }

    /** (entity type, permission item) pairs that the entity types of the app offer. */
    private List<String[]> queryAppRights() {
        List<String[]> rights = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_objecttype", "id,permitems.permitem.id",
                new QFilter[]{new QFilter("bizapp", "=", appId)}, "id");
        for (DynamicObject row : rows) {
            String entity = row.getString("id");
            String item = row.getString("permitems.permitem.id");
            if (item != null && !item.isEmpty() && seen.add(entity + SYMBOL + item)) {
                rights.add(new String[]{entity, item});
            }
        }
        return rights;
    }

    /** The administrators of each model of the application: model id to user ids. */
    private Map<Long, Set<Long>> queryModelAdmins() {
        Map<Long, Set<Long>> admins = new LinkedHashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_modelperm", "model.id,modelpermentry.eusers",
                new QFilter[]{new QFilter("model.reporttype", "=", app.getOIndex())}, "model.id");
        for (DynamicObject row : rows) {
            long userId = row.getLong("modelpermentry.eusers");
            if (userId != 0L) {
                admins.computeIfAbsent(row.getLong("model.id"), k -> new LinkedHashSet<>()).add(userId);
            }
        }
        return admins;
    }

    /** The user's own rights on the model, a new record if the user has none yet. */
    private DynamicObject loadUserPerm(long userId, long modelId) {
        DynamicObject perm = BusinessDataServiceHelper.loadSingle("perm_userperm",
                "id,entryentity.entitytype,entryentity.permitem,entryentity.bizapp,entryentity.controlmode", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("org", "=", modelId), new QFilter("dimtype", "=", DIM_TYPE)});
        if (perm == null) {
            perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            perm.set("user", userId);
            perm.set("org", modelId);
            perm.set("dimtype", DIM_TYPE);
        }
        return perm;
    }

    /** Adds the rights the record lacks in the app; returns how many. */
    private int addRights(DynamicObject perm, List<String[]> rights) {
        DynamicObjectCollection rows = perm.getDynamicObjectCollection("entryentity");
        Set<String> held = new HashSet<>();
        for (DynamicObject row : rows) {
            held.add(row.getString("entitytype.id") + SYMBOL + row.getString("permitem.id") + SYMBOL + row.getString("bizapp.id"));
        }
        int added = 0;
        for (String[] right : rights) {
            if (held.add(right[0] + SYMBOL + right[1] + SYMBOL + appId)) {
                DynamicObject row = rows.addNew();
                row.set("entitytype", right[0]);
                row.set("permitem", right[1]);
                row.set("bizapp", appId);
                row.set("controlmode", CONTROL_MODE);
                added++;
            }
        }
        return added;
    }
}
