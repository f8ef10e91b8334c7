package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Permission upgrades shared by the upgrade services: when a feature's permission item is replaced or joined by
 * another, whoever holds the old right gets the new one too.
 */
public class UpgradeServiceHelper {

    private static final String SYMBOL = "###";

    private UpgradeServiceHelper() {
    }

    /**
     * Gives every user (perm_userperm) and role (perm_roleperm) that holds permission item {@code permItemId} on
     * entity {@code entityNumber} also item {@code newPermItemId} on entity {@code newEntityNumber}, in the same
     * app and (for users) with the same control mode. Rights already held are not added twice. Runs in one
     * transaction.
     *
     * @return how many rights were added
     */
    public static int doUpgrade(WatchLogger logger, String permItemId, String entityNumber, String newPermItemId, String newEntityNumber) {
        logger.startWatch();
        int users;
        int roles;
        try (TXHandle tx = TX.required()) {
            try {
                users = copyRights("perm_userperm", "entryentity", "entitytype", permItemId, entityNumber, newPermItemId, newEntityNumber);
                roles = copyRights("perm_roleperm", "roleperm", "entity", permItemId, entityNumber, newPermItemId, newEntityNumber);
            } catch (RuntimeException e) {
                tx.markRollback();
                logger.error("permission upgrade " + entityNumber + SYMBOL + permItemId + " failed", e);
                throw e;
            }
        }
        logger.infoEnd("permission upgrade " + entityNumber + SYMBOL + permItemId + " -> " + newEntityNumber + SYMBOL
                + newPermItemId + ": " + users + " user rights and " + roles + " role rights added");
        return users + roles;
    }

    private static int copyRights(String entity, String entry, String entityProp, String permItemId, String entityNumber,
                                  String newPermItemId, String newEntityNumber) {
        QFilter filter = new QFilter(entry + "." + entityProp, "=", entityNumber)
                .and(new QFilter(entry + ".permitem", "=", permItemId));
        DynamicObject[] owners = BusinessDataServiceHelper.load(entity, "id," + entry + "." + entityProp + "," + entry + ".permitem,"
                + entry + ".bizapp," + entry + ".controlmode", new QFilter[]{filter});
        int added = 0;
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject owner : owners) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry);
            Set<String> held = new HashSet<>();
            List<DynamicObject> sources = new ArrayList<>();
            for (DynamicObject row : rows) {
                String rowEntity = row.getString(entityProp + ".id");
                String rowItem = row.getString("permitem.id");
                held.add(rowEntity + SYMBOL + rowItem + SYMBOL + row.getString("bizapp.id"));
                if (entityNumber.equals(rowEntity) && permItemId.equals(rowItem)) {
                    sources.add(row);
                }
            }
            int before = added;
            for (DynamicObject source : sources) {
                String bizapp = source.getString("bizapp.id");
                if (!held.add(newEntityNumber + SYMBOL + newPermItemId + SYMBOL + bizapp)) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set(entityProp, newEntityNumber);
                row.set("permitem", newPermItemId);
                row.set("bizapp", bizapp);
                row.set("controlmode", source.getString("controlmode"));
                added++;
            }
            if (added > before) {
                changed.add(owner);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return added;
    }
}
