/*
 * Collects scope-conflict messages for investment change cases that are about to be enabled.
 * enableCheck loads the passed cases together with enabled cases that have the same change types
 * and charge-against values and apply to the same scenarios, resolving each case's scenarios into
 * caseScenarioCache. It then builds each case's dimension scopes, groups cases by change type and
 * charge-against, and gives each group to an InvChangeCaseEntryService that receives the same
 * cache. The messages from every group are merged into one joiner. getChangeTypesByRel is a
 * separate static lookup of related change types, cached per thread.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 对bcm_invchangecaseentity数据的业务
 */
public class InvChangeCaseService {
    /**
     * 实体名称
     */
    public static final String ENTITY_NAME = "bcm_invchangecaseentity";
    /**
     * 模型
     */
    private long modelId;
    /**
     * 传入的案例对应的场景缓存
     */
    private Map<Long, Set<Pair<Long, String>>> caseScenarioCache = new HashMap<>(16);

    /**
     * 模型
     */
    public static final String MODEL = "model";

    /**
     * 场景
     */
    public static final String SCENARIO = "scenario";
    /**
     * 变动类型
     */
    public static final String CHANGE_TYPE = "changetype";
    /**
     * 状态
     */
    public static final String STATUS = "status";

    /**
     * 编号
     */
    public static final String NUMBER = "number";

    /**
     * 名称
     */
    public static final String NAME = "name";

    /**
     * chargeagainst
     */
    public static final String CHARGE_AGAINST = "chargeagainst";
    /**
     * 范围设置
     */
    public static final String DIM_SCOPE = "dimscope";

    /**
     * 维度
     */
    public static final String DIMENSION = "dimension";

    /**
     * 成员
     */
    public static final String MEMBER_ID = "memberid";
    /**
     * 范围
     */
    public static final String SCOPE = "scope";
    /**
     * 适用场景
     */
    public static final String SCENARIOS = "scenarios";

    public InvChangeCaseService(long modelId){
        // Only the model id is set here; caseScenarioCache stays on the instance, so an instance
        // reused for several checks does not resolve scenarios again for case ids it has already
        // seen.
        this.modelId = modelId;
    }

    /**
     * 启用前检查
     */
    public StringJoiner enableCheck(Collection<DynamicObject> cases){
        // This runs first because it fills caseScenarioCache, which the entry services created
        // below read.
        DynamicObject[] allCase = querySameTypeAbleCases(cases);
        Map<Long, DynamicObject> dimId2Dy = new HashMap<>();

        // getCase2Scope calls this once, after it has gathered the dimension ids of all scope
        // rows, so dimId2Dy is filled in one cache load.
        Consumer<Collection<Long>> consumer = dimIds -> {
            //维度id -> 维度实体
            BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "bcm_dimension").forEach((k,v ) -> dimId2Dy.put((Long)k, v));
        };
        // A case without scope rows still gets an entry, mapped to an empty map.
        Map<Long, Map<Long, List<DimScope>>> case2Scope = getCase2Scope(allCase, consumer);

        // One collector serves both groupings, so enabled and to-be-enabled cases share the same
        // buildKey keys.
        Collector<DynamicObject, ?, Map<String, Set<Long>>> groupingBy =
                Collectors.groupingBy(this::buildKey, Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet()));

        // The loaded status decides what counts as enabled, so a passed case that is already
        // enabled in storage falls in this group.
        Map<String, Set<Long>> allAbleCase = Arrays.stream(allCase).filter(dy -> dy.getBoolean(STATUS))
                .collect(groupingBy);

        // Only the passed cases still marked disabled are checked.
        Map<String, Set<Long>> checkDisableCase = cases.stream().filter(dy -> !dy.getBoolean(STATUS))
                .collect(groupingBy);

        StringJoiner msg = new StringJoiner("\r\n");
        checkDisableCase.forEach((key, checkCaseIds) -> {
            //需要开启的同类型变动类型，且可用的案例
            Set<Long> ableCaseIds = allAbleCase.getOrDefault(key, Collections.emptySet());
            // Drops ids that are also in the enabled set, so a case is not compared with its own
            // enabled copy.
            checkCaseIds.removeAll(ableCaseIds);
            //同类型进行分组后，再校验范围是否冲突
            InvChangeCaseEntryService entryService = new InvChangeCaseEntryService(caseScenarioCache);
            StringJoiner stringJoiner = entryService.enableCheck(checkCaseIds, ableCaseIds, case2Scope, dimId2Dy);
            msg.merge(stringJoiner);
        });

        return msg;
    }

    /**
     * 获取案例的范围
     * @return Map<案例id, Map<维度id, List<维度范围>>>
     */
    private Map<Long, Map<Long, List<DimScope>>> getCase2Scope(DynamicObject[] allCase, Consumer<Collection<Long>> after){
        // Result is case id to dimension id to the list of (member id, scope value) entries from
        // the case's dimscope rows.
        Map<Long, Map<Long, List<DimScope>>> case2Scope = new HashMap<>();
        //维度范围中需要查询维度
        List<Long> dimIds = new ArrayList<>();
        for (DynamicObject dynamicObject : allCase){
            long id = dynamicObject.getLong("id");
            Map<Long, List<DimScope>> dim2members = case2Scope.computeIfAbsent(id, v -> new HashMap<>());
            DynamicObjectCollection scopes = dynamicObject.getDynamicObjectCollection(DIM_SCOPE);
            for (DynamicObject scope : scopes){
                long dimension = scope.getLong("dimension.id");
                // A dimension id can be added several times here; the list goes to the callback
                // unchanged.
                dimIds.add(dimension);
                List<DimScope> memberList = dim2members.computeIfAbsent(dimension, v -> new ArrayList<>());
                long memberId = scope.getLong(MEMBER_ID);
                int scopeValue = scope.getInt(SCOPE);
                DimScope dimScope = new DimScope();
                dimScope.setScope(scopeValue);
                dimScope.setMemId(memberId);
                memberList.add(dimScope);
            }
        }
        // Called after the loop so the callback sees the dimension ids of every case.
        after.accept(dimIds);

        return case2Scope;
    }


    /**
     * 查询可用的同类型变动类型，或者传入的要开启的也相同变动类型的案例
     */
    private DynamicObject[] querySameTypeAbleCases(Collection<DynamicObject> cases){
        // Each passed case contributes its id, change type, charge-against value and scenario
        // rows; the scenario rows are then resolved once, across all cases.
        Set<String> changeTypes = new HashSet<>(cases.size());
        Set<Long> caseIds = new HashSet<>(cases.size());
        Set<Boolean> chargeAgainst = new HashSet<>(1);
        DynamicObjectCollection scenarios = new DynamicObjectCollection();
        cases.forEach(dynamicObject -> {
            Long caseId = dynamicObject.getLong("id");
            caseIds.add(caseId);
            changeTypes.add(dynamicObject.getString(CHANGE_TYPE));
            chargeAgainst.add(dynamicObject.getBoolean(CHARGE_AGAINST));
            scenarios.addAll(dynamicObject.getDynamicObjectCollection(SCENARIOS));
        });
        Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
        Set<Pair<Long, String>> scenarioPairs = CheckUtil.analyzingScenariosPair(modelId, scenarios, membRangeItemCache, "");
        // Only the id half of each resolved pair is used to find the cases that apply to a
        // scenario.
        Set<Long> scenarioSet = scenarioPairs.stream().map(p -> p.p1).collect(Collectors.toSet());
        Set<Long> ableCaseIds = new HashSet<>(16);
        // map is used for its side effect of filling ableCaseIds; the terminal collect runs the
        // stream and its result is discarded.
        scenarioSet.stream().map(scenario -> ableCaseIds.addAll(CheckUtil.getApplySceneTmpls(modelId, scenario, ENTITY_NAME)))
                .collect(Collectors.toSet());
        // Change type and charge-against are matched on their own, so a case can match one passed
        // case's type and another's flag; the grouping by buildKey in enableCheck separates such
        // cases again.
        QFilter ableCaseFilter = new QFilter(MODEL, "=", modelId)
                .and(CHANGE_TYPE, "in", changeTypes)
                .and(CHARGE_AGAINST, "in", chargeAgainst)
                .and(STATUS, "=", true);
        ableCaseFilter.and("id", "in", ableCaseIds);
        // Passed case ids are loaded whatever their status or scenarios, OR-ed with the filter for
        // enabled same-type cases.
        QFBuilder qfBuilder = new QFBuilder("id", "in", caseIds).or(ableCaseFilter);
        String selectFields = "id,status,changetype,chargeagainst,dimscope,dimscope.dimension,dimscope.memberid,dimscope" +
                ".scope,scenarios," +
                "scenarios.isexcept,scenarios.scenariomeb,scenarios.scenarioscope";
        DynamicObject[] allCase = BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, qfBuilder.toArray());
        //逐案例解析适用场景并缓存
        Arrays.stream(allCase).forEach(checkCase -> {
            Long caseId = checkCase.getLong("id");
            // computeIfAbsent keeps the first resolved scenarios for a case id, and
            // membRangeItemCache is shared across the cases of this call.
            caseScenarioCache.computeIfAbsent(caseId, v -> CheckUtil.analyzingScenariosPair(modelId,
                    checkCase.getDynamicObjectCollection(SCENARIOS), membRangeItemCache, ""));
        });
        return allCase;
    }


    /**
     * 正向检查变动类型中的被取替和取替的关系
     * @return 保存的是变动类型的number，取替类型为key；被取替类型为value
     */
    public static Map<String, String> getChangeTypesByRel(Long modelId, Set<String> changeTypes){
        // The cache key holds the model id and the passed changeTypes, so within one thread a result
        // is reused only for the same change types.
        String key = String.join("_", "getChangeTypesByRel", String.valueOf(modelId), String.valueOf(changeTypes));
        return (Map<String, String>)ThreadCache.get(key, () -> {
            // Only non-default change types of the model whose related change type number is among
            // the passed ones are read.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invchangetype", "id,number,relatedchangetype.number", new QFilter[]{new QFilter("model", "=", modelId).and("isdefault", "=", "0").and("relatedchangetype.number", "in", changeTypes)});
            // The key is the change type's own number and the value its related type's number; if
            // two rows share a number, the first one is kept.
            return dynamicObjects.stream().collect(Collectors.toMap(k -> k.getString(NUMBER),
                    v -> v.getString("relatedchangetype.number"), (v1, v2) -> v1));
        });
    }

    /**
     * 构建分组后的key
     */
    private String buildKey(DynamicObject caseDy){
        // Cases with the same change type but different charge-against values fall into different
        // groups.
        return caseDy.getString(CHANGE_TYPE) + "@" + caseDy.getString(CHARGE_AGAINST);
    }

}
