package kd.fi.bcm.business.permission.permclass;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Permission classes set on objects of a model ({@code bcm_permclass_entity}: entity name, object id, class) and
 * the levels a class grants to users and user groups ({@code bcm_permclass.entryentity}: user or group id,
 * level). A grant to a group holds for its members and for the members of its sub-groups.
 */
public class PermClassEntityHelper {

    private static final String PERMCLASS = "bcm_permclass";
    private static final String PERMCLASS_ENTITY = "bcm_permclass_entity";
    private static final String USER_GROUP = "bos_usergroup";

    /**
     * The level a permission class grants, as the keys of the permission maps.
     */
    public enum PermClassEnum {
        /** 无权限 */
        NOPERM("1"),
        /** 只读 */
        READONLY("2"),
        /** 可编辑 */
        EDIT("3");

        private final String value;

        PermClassEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private PermClassEntityHelper() {
    }

    /**
     * The user's levels on the objects of the entity in the model, as {@link #getPermissionMapBatch(String, String, String)}.
     */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId, String userId) {
        return getPermissionMapBatch(entityName, modelId, userId, null);
    }

    /**
     * The objects of the entity in the model that carry a permission class, keyed by the level the user has on
     * them ({@link PermClassEnum} values). The user's level on a class is every level the class grants to the
     * user, to a group of the user or to a parent of such a group, so an object may stand under several keys;
     * a class that grants the user nothing puts its objects under {@link PermClassEnum#NOPERM}. Objects without
     * a permission class are not in the map.
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId) {
        return getPermissionMapBatch(entityName, modelId, userId, null);
    }

    /**
     * As {@link #getPermissionMapBatch(String, String, String)}, for the objects with the ids given only.
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId,
                                                                         List<Long> entityIds) {
        ArrayListMultimap<String, Long> result = ArrayListMultimap.create();
        if (entityIds != null && entityIds.isEmpty()) {
            return result;
        }
        long model = Long.parseLong(modelId);
        QFBuilder objects = new QFBuilder("model", "=", model).add("entityname", "=", entityName);
        if (entityIds != null) {
            objects.add("entityid", "in", entityIds);
        }
        Map<Long, Set<String>> levels = getUserLevels(model, Long.parseLong(userId));
        for (DynamicObject row : QueryServiceHelper.query(PERMCLASS_ENTITY, "entityid,permclass", objects.toArray(), "id")) {
            long permClassId = row.getLong("permclass");
            if (permClassId == 0L) {
                continue;
            }
            Set<String> granted = levels.get(permClassId);
            if (granted == null) {
                result.put(PermClassEnum.NOPERM.getValue(), row.getLong("entityid"));
            } else {
                for (String level : granted) {
                    result.put(level, row.getLong("entityid"));
                }
            }
        }
        return result;
    }

    /**
     * Sets the permission class of one object, replacing the class it had.
     */
    public static void savePermClass(String entityName, long entityId, long modelId, long permClassId) {
        QFBuilder qb = new QFBuilder("model", "=", modelId).add("entityname", "=", entityName).add("entityid", "=", entityId);
        DeleteServiceHelper.delete(PERMCLASS_ENTITY, qb.toArray());
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PERMCLASS_ENTITY);
        row.set("model", modelId);
        row.set("entityname", entityName);
        row.set("entityid", entityId);
        row.set("permclass", permClassId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Drops the permission classes set on the objects with the ids in the model.
     */
    public static void deleteEntities(List<Long> entityIds, long modelId) {
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(PERMCLASS_ENTITY,
                new QFBuilder("model", "=", modelId).add("entityid", "in", entityIds).toArray());
    }

    /**
     * The ids of every parent group, up to the top, of the groups given; the groups themselves are not included
     * unless one is a parent of another.
     */
    public static Set<String> getRelGroupIds(Set<String> groupIds) {
        Set<String> parents = new LinkedHashSet<>(16);
        Deque<Long> todo = new ArrayDeque<>();
        for (String id : groupIds) {
            todo.add(Long.valueOf(id));
        }
        Set<Long> seen = new HashSet<>(todo);
        while (!todo.isEmpty()) {
            Collection<Long> level = new HashSet<>(todo);
            todo.clear();
            for (DynamicObject row : QueryServiceHelper.query(USER_GROUP, "id,parent",
                    new QFilter("id", "in", level).toArray())) {
                long parentId = row.getLong("parent");
                if (parentId != 0L) {
                    parents.add(String.valueOf(parentId));
                    if (seen.add(parentId)) {
                        todo.add(parentId);
                    }
                }
            }
        }
        return parents;
    }

    /** Permission class id to the levels its entries grant to the user, the user's groups or their parents. */
    private static Map<Long, Set<String>> getUserLevels(long modelId, long userId) {
        Set<Long> grantees = new HashSet<>(16);
        grantees.add(userId);
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        grantees.addAll(groupIds);
        Set<String> groupStrIds = new HashSet<>(groupIds.size());
        groupIds.forEach(id -> groupStrIds.add(String.valueOf(id)));
        getRelGroupIds(groupStrIds).forEach(id -> grantees.add(Long.valueOf(id)));

        QFBuilder qb = new QFBuilder("model", "=", modelId).add("entryentity.user", "in", grantees);
        Map<Long, Set<String>> levels = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PERMCLASS, "id,entryentity.user,entryentity.perm", qb.toArray())) {
            String level = row.getString("entryentity.perm");
            if (level != null && !level.isEmpty()) {
                levels.computeIfAbsent(row.getLong("id"), k -> new LinkedHashSet<>(3)).add(level);
            }
        }
        return levels;
    }

    /**
     * Whether the user may act under the permission class: the class grants the user, a group of the user or a
     * parent of such a group the edit level. The object is the flow step the action runs at.
     */
    public static boolean isAuth(long userId, long permClassId, String objectId) {
        DynamicObjectCollection classes = QueryServiceHelper.query(PERMCLASS, "model", new QFBuilder("id", "=", permClassId).toArray());
        if (classes.isEmpty()) {
            return false;
        }
        Set<String> granted = getUserLevels(classes.get(0).getLong("model"), userId).get(permClassId);
        return granted != null && granted.contains(PermClassEnum.EDIT.getValue());
    }
}
