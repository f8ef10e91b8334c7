/*
 * Works out which analytics schemes of a model a user may reach, in a read form and a stricter
 * write form, and answers per-scheme checks built on the write form. Both set methods load the
 * model's schemes from bcm_analyticsscheme_base. A user matched in the model's permission rows
 * gets every id at once. Otherwise, permClassHandler folds the permission-class lists into one
 * value per scheme, and excluded ids are then dropped. The single and batch write checks call
 * getHavePermSchemeIdsOfWrite and test membership.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.CslSchemeScopeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 *@description 数据查询分析方案权限查询API
 */
public class DataQueryAnalyticsHelper {

    /**
     * 获取数据查询分析权限范围内的方案id(授权人和使用人)
     */
    public static Set<Long> getHavePermSchemeIds (long modelId,long userId) {
        // A zero model or user id gives null rather than an empty set.
        if (modelId == 0l || userId == 0l) {
            return null;
        }
        Map<Long, Integer> permMap = new HashMap<>();
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection schemeDys = QueryServiceHelper.query("bcm_analyticsscheme_base", "id, number, permrange, creator", qf.toArray());
        // Collectors.toMap throws IllegalStateException if two rows share an id.
        Map<Long, DynamicObject> scheMap = schemeDys.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
        boolean adminUserBol = ifUserHasRootPermByModelFromDb(userId, modelId);
        if (adminUserBol) {
            // Users matched by ifUserHasRootPermByModelFromDb get every scheme of the model,
            // skipping both the permission classes and the personal-scope check.
            return scheMap.keySet() ;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_analyticsscheme_base", String.valueOf(modelId), String.valueOf(userId));
        permClassHandler(scheMap.keySet(), permMap, map);
        // keySet is a live view of scheMap, so the removals below also drop map entries. The
        // returned set allows removal but not adding.
        Set<Long> schemIds = scheMap.keySet();
        for (DynamicObject schemeDy:schemeDys) {
            Integer perm = permMap.get(schemeDy.getLong("id"));
            // Because && binds tighter than ||, a scheme is dropped when its scope is personal and
            // the user is not its creator, or when its merged value is 3. A value of 2 or 1, or no
            // value, keeps it.
            if (CslSchemeScopeEnum.isOneSelfScope(schemeDy.getString("permrange")) && userId != schemeDy.getLong("creator")
                    || (perm != null && perm == 3 )) {
                schemIds.remove(schemeDy.getLong("id"));
            }
        }
        return schemIds;
    }
    /**
     * 获取数据查询分析权限范围内的方案id (授权人)
     */
    public static Set<Long> getHavePermSchemeIdsOfWrite (long modelId,long userId) {
        if (modelId == 0l || userId == 0l) {
            return null;
        }
        Map<Long, Integer> permMap = new HashMap<>();
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection schemeDys = QueryServiceHelper.query("bcm_analyticsscheme_base", "id, number, permrange, creator", qf.toArray());
        Map<Long, DynamicObject> scheMap = schemeDys.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
        boolean adminUserBol = ifUserHasRootPermByModelFromDb(userId, modelId);
        if (adminUserBol) {
            return scheMap.keySet() ;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_analyticsscheme_base", String.valueOf(modelId), String.valueOf(userId));
        permClassHandler(scheMap.keySet(), permMap, map);
        Set<Long> schemIds = scheMap.keySet();
        for (DynamicObject schemeDy:schemeDys) {
            Integer perm = permMap.get(schemeDy.getLong("id"));
            // This uses the same rule as the read version, except that value 2 also drops the
            // scheme. For example, merged value 2 is kept by getHavePermSchemeIds but dropped
            // here.
            if (CslSchemeScopeEnum.isOneSelfScope(schemeDy.getString("permrange")) && userId != schemeDy.getLong("creator")
                    || (perm != null && (perm == 3 || perm == 2))) {
                schemIds.remove(schemeDy.getLong("id"));
            }
        }
        return schemIds;
    }

    /**
     * 合并各权限分类下的方案权限值，同一方案保留较大值
     */
    private static void permClassHandler(Set<Long> allOrgIds, Map<Long, Integer> memberPerm, ArrayListMultimap<String, Long> map) {
        for (String key : map.keySet()) {
            List<Long> ids = map.get(key);
            if ("1".equals(key)) {
                ids.stream().forEach( id-> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        if (value == null || value < 3) {
                            memberPerm.put(id, 3);
                        }
                    }
                });
            } else if ("2".equals(key)) {
                ids.stream().forEach( id-> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        if (value == null || value < 2) {
                            memberPerm.put(id, 2);
                        }
                    }
                });
            } else if ("3".equals(key)) {
                ids.stream().forEach( id-> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        // Key "3" only fills an empty slot, since 1 is the lowest value.
                        if (value == null) {
                            memberPerm.put(id, 1);
                        }
                    }
                });
            }
        }
    }

    /**
     * 如果是环球版，不用判断，一律退回  false
     */
    public static boolean ifUserHasRootPermByModelFromDb(long userId, long modelId) {
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        // The property comes from the JVM system properties and is compared case-insensitively, so
        // "TRUE" also skips the database check.
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            return false;
        }
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        // The user's own id joins its group ids, so a grant to the user or to any of its groups
        // matches.
        groupIds.add(userId);
        QFilter filter1 = new QFilter("model", "=", modelId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermSpreadLogic.ifUserHasRootPermByModel",
                "bcm_modelperm", "id,modelpermentry.eusers.id", new QFilter[]{filter1}, null)) {
            Iterator iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Returns on the first permission row of the model whose user entry is in that
                // set. No match, or no rows, gives false.
                if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否有当前方案的授权权限
     */
    public static boolean isHavePermOfSchemeOfWrite( long schemeId, long modelId, long userId) {
        // Zero ids return false before the lookup, which also keeps the null result of
        // getHavePermSchemeIdsOfWrite away from contains.
        if (schemeId == 0 || modelId == 0l || userId == 0l)
            return Boolean.FALSE;
        Set<Long> havePermSchemeIds =
                DataQueryAnalyticsHelper.getHavePermSchemeIdsOfWrite(modelId, userId);
        return havePermSchemeIds.contains(schemeId);
    }

    /**
     * 判断是否有授权权限
     */
    public static Map<Long, Boolean> isHavePermOfBatchSchemeOfWrite(Set<Long> schemeIds , long modelId, long userId) {
        Map<Long, Boolean> map = new HashMap<>(16);
        // A null or empty set, or a zero id, gives an empty map rather than false entries.
        if (CollectionUtils.isEmpty(schemeIds) || modelId == 0l || userId == 0l)
            return map;
        Set<Long> havePermSchemeIds = DataQueryAnalyticsHelper.getHavePermSchemeIdsOfWrite(modelId, userId);
        // Every requested id gets an entry. Ids outside the permitted set, including ids from
        // other models, map to false.
        for (Long schemeId : schemeIds) {
            if (havePermSchemeIds.contains(schemeId)) {
                map.put(schemeId,true);
            } else {
                map.put(schemeId,false);
            }
        }
        return map;
    }


}
