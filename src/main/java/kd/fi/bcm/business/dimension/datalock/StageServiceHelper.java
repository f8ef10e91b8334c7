/*
 * Reads the data-lock stage records (bcm_datalockscene) of a model and scenario, either all of
 * them or only those tied to the lock plan of a year and period, and answers whether a lock plan
 * or an archive lock exists. The list and map readers keep their results in ThreadCache under keys
 * built from their arguments, so repeated calls in one thread skip the query. isExistLockPlan
 * builds on getDataLockPlanInfo. isLockArchive first resolves member ids to member numbers and
 * then asks LockScopeServiceHelper. Both keep their boolean answers in GlobalCacheServiceHelper.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class StageServiceHelper {

    /**
     * 获取模型 场景 数据锁阶段 返回map bill就是 锁方案的阶段
     */
    public static Map<String, Pair<String, String>> getModelDataLockStageInfoMap(Long modelId, Long sceneId) {
        // The key carries its own prefix, so this map never shares a cache entry with the list
        // readers below, even for the same model and scenario.
        return ThreadCache.get("DataLockStage" + modelId + sceneId, () -> {
            Map<String, Pair<String, String>> dataLockStageInfoMap = new HashMap<>(5);
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("scenario", "=", sceneId);
            DynamicObjectCollection dataLockStage = QueryServiceHelper.query("bcm_datalockscene", "number,name,stage", qFilter.toArray(), "stage asc");
            for (DynamicObject dataLockItem : dataLockStage) {
                // The map is keyed by stage, so rows that share a stage value collapse to
                // whichever is read last; the stage sort does not survive in the HashMap.
                dataLockStageInfoMap.put(dataLockItem.getString("stage"), Pair.onePair(dataLockItem.getString("number"), dataLockItem.getString("name")));
            }
            return dataLockStageInfoMap;
        });
    }

    /**
     * 获取模型 场景 数据锁阶段 返回list( bcm_datalockscene id, stage, number)
     */
    public static List<Tuple<Long, String, String>> getDataLockStageItem(Long modelId, Long sceneId) {
        // Unlike the map reader, this keeps every row in stage order and adds the record id.
        return ThreadCache.get("DataLockStageItem" + modelId + sceneId, () -> {
            List<Tuple<Long, String, String>> stageItemList = new ArrayList<>(10);
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("scenario", "=", sceneId);
            DynamicObjectCollection dataLockStage = QueryServiceHelper.query("bcm_datalockscene", "id,number,name,stage", qFilter.toArray(), "stage asc");
            for (DynamicObject dataLockItem : dataLockStage) {
                // The third tuple element here is the stage number, whereas getDataLockPlanInfo
                // puts the stage name in that slot.
                stageItemList.add(
                        Tuple.create(dataLockItem.getLong("id"), dataLockItem.getString("stage"), dataLockItem.getString("number")));
            }
            return stageItemList;
        });
    }

    /**
     * 获取锁定方案 合并阶段列表
     * p1 是planId p2 是阶段列表 tuple id stage name
     */
    public static Pair<Long, List<Tuple<Long, String, String>>> getDataLockPlanInfo(Long modelId, Long sceneId, Long yearId,
                                                                                    Long period) {
        return ThreadCache.get("DataLockPlanForMerge" + modelId + sceneId + yearId + period, () -> {
            // A plan id that is not positive means no plan, and the result is then that id paired
            // with an empty list.
            Long dataLockPlanId = DataLockHelper.getDataLockPlanId(modelId, sceneId, yearId, period);
            List<Tuple<Long, String, String>> stageItemList = new ArrayList<>(10);
            if (dataLockPlanId > 0) {
                QFilter filters = new QFilter("plan", "=", dataLockPlanId);
                // Several plan setting rows may point at the same submit stage, and the Set keeps
                // each stage id once.
                Set<Long> planStageIdSet = QueryServiceHelper
                        .query("bcm_datalocksettingentity", "submitstage", filters.toArray())
                        .stream()
                        .map(m -> m.getLong("submitstage")).collect(Collectors.toSet());
                // With no stage ids, the "in" query is skipped and the list stays empty.
                if (!planStageIdSet.isEmpty()) {
                    QFilter qFilter = new QFilter("id", "in", planStageIdSet);
                    DynamicObjectCollection dataLockStage = QueryServiceHelper.query("bcm_datalockscene",
                            "id,number,name,stage", qFilter.toArray(),
                            "stage asc");
                    for (DynamicObject dataLockItem : dataLockStage) {
                        stageItemList.add(Tuple.create(dataLockItem.getLong("id"), dataLockItem.getString("stage"),
                                dataLockItem.getString("name")));
                    }
                }
            }
            // p1 is the plan id, and p2 holds the plan's stages ordered by stage, each as id,
            // stage, name.
            return Pair.onePair(dataLockPlanId, stageItemList);
        });
    }

    /**
     * Not cached: each call queries the stage record by id.
     */
    public static DynamicObject getStageById(final long stageId) {
        QFilter filter = new QFilter("id", "=", stageId);
        return QueryServiceHelper.queryOne("bcm_datalockscene", "id,number,name,stage",
                filter.toArray());
    }

    public static DynamicObjectCollection queryModelSceneStages(Long modelId, Long sceneId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", sceneId);
        // Not cached, and it returns the raw rows ordered by stage ascending.
        return QueryServiceHelper.query("bcm_datalockscene", "id,number,name,stage", filter.toArray(), "stage");
    }

    /**
     * 是存在锁定方案
     */
    public static boolean isExistLockPlan(Long modelId, Long sceneId, Long yearId, Long periodId) {
        // True only when a positive plan id has at least one stage. For example, plan 7 with an
        // empty stage list gives false.
        return GlobalCacheServiceHelper.getOrLoadNode("isExistLockPlan#" + modelId + sceneId + yearId + periodId, () -> {
            Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, sceneId, yearId, periodId);
            if (dataLockPlanInfo.p1 > 0 && !dataLockPlanInfo.p2.isEmpty()) {
                return true;
            }
            return false;
        });
    }

    /**
     * 判断存档是否被锁
     */
    public static boolean isLockArchive(Long modelId, Long sceneId, Long yearId, Long periodId) {
        return GlobalCacheServiceHelper.getOrLoadNode("isLockArchive#" + modelId + sceneId + yearId + periodId, () -> {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
            IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
            // If any of scenario, year or period is not found, the answer is false and the archive
            // check is never called.
            if (IDNumberTreeNode.NotFoundTreeNode == sceneNode || IDNumberTreeNode.NotFoundTreeNode == yearNode || IDNumberTreeNode.NotFoundTreeNode == periodNode) {
                return false;
            }
            // The archive check works on member numbers, not ids, which is why the three members
            // are resolved first.
            return LockScopeServiceHelper.isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber());
        });
    }

}
