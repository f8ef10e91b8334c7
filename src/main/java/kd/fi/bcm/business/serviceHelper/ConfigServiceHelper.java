/*
 * Static helpers that read, cache and maintain per-model configuration parameters, with model id 0
 * holding the global ones. Most getters delegate to ConfigProxyHelper.get() or
 * ParamSettingServiceHelper, while a few query bcm_configsetting or epbs_preset_param directly and
 * parse stored JSON. Two cache layers are used: the application cache under keys such as
 * "modelId.key" (cacheIt, remove, getCacheOrLoad), and ThreadCache entries under formatted keys
 * for CM044, CM053 and CM056. batchUpgradeConfig compares the built-in definitions from ConfigEnum
 * with the saved bcm_configsetting rows and inserts the missing ones in one transaction. When
 * asked to, it then calls updateChildConfig, which rebuilds bcm_adjustbiztypeconfig rows and keeps
 * the display fields of the old entries.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.config.BatchConfigModel;
import kd.fi.bcm.business.config.CmConfigAdapterService;
import kd.fi.bcm.business.config.ConfigModel;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class ConfigServiceHelper {

    private static final String CONFIG = "config";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String ID = "id";
    private static final String JSON = "json";

    /**
     * Keys whose boolean value getBoolParam(Long, String) reads through the "config" field, unless
     * the proxy is a CmConfigAdapterService.
     */
    private static final List<String> JSON_BOOLEAN_CONFIG = Arrays.asList("CM004", "CM021", "CM030", "CM034", "CM041", "CM043", "CM053", "CM056", "isSupportNewMytemplate");

    /**
     * 获取全局参数。
     *
     * @param key 参数key
     */
    public static boolean getGlobalBoolParam(String key) {
        // Model id 0 is where global parameters are stored.
        return ConfigProxyHelper.get().getBool(0L, key);
    }

    /**
     * 字符串类型获取参数
     */
    public static String getStringParam(Long modelId, String paramNum) {
        return ConfigProxyHelper.get().getString(modelId, paramNum);
    }

    /**
     * 整数类型获取参数
     */
    public static Integer getIntegerParam(Long modelId, String paramNum, String key, Integer defaultValue) {
        // Any exception returns defaultValue. If the object exists but lacks the key, fastjson's
        // getInteger returns null, not defaultValue.
        try {
            JSONObject jsonObject = ParamSettingServiceHelper.getJSON(modelId, paramNum);
            if (jsonObject == null) {
                return defaultValue;
            }
            return jsonObject.getInteger(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 获取全局参数。
     *
     * @param paramNum 参数编码
     */
    public static String getStringParamNoModel(String paramNum) {
        return ConfigProxyHelper.get().getString(0L, paramNum);
    }

    public static boolean getBoolParam(String modelNumber, String key) {

        // The looked-up id goes straight to getBoolParam(Long, String). Most branches there call
        // longValue on it, so the id must be non-null.
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        return getBoolParam(modelId, key);

    }

    public static String getAdjustContinueType(Long modelid) {
        return ConfigProxyHelper.get().getAdjustContinueType(modelid);
    }

    public static BigDecimal getAdjustBalance(Long modelid) {
        return ConfigProxyHelper.get().getAdjustBalance(modelid);
    }

    public static boolean getBoolParam(Long modelid, String key) {

        // The key decides one of three routes: keys in JSON_BOOLEAN_CONFIG, CM012 read from its
        // child "params", or a plain boolean lookup for every other key.
        if (JSON_BOOLEAN_CONFIG.contains(key)) {
            // The check is on the concrete proxy type. The adapter is asked with the two-argument
            // form, and any other proxy is asked for the "config" field.
            if (ConfigProxyHelper.get() instanceof CmConfigAdapterService) {
                return ConfigProxyHelper.get().getBool(modelid.longValue(), key);
            } else {
                return ConfigProxyHelper.get().getBool(modelid, key, CONFIG);
            }
        }
        // 获取处理系统不平衡
        if ("CM012".equals(key)) {
            return ConfigProxyHelper.get().getBoolChildParam(modelid, key, "params");
        }

        return ConfigProxyHelper.get().getBool(modelid.longValue(), key);

    }

    public static boolean getBoolParam(Long modelid, String key, String filedKey) {

        return ConfigProxyHelper.get().getBool(modelid, key, filedKey);

    }

    public static Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key) {
        return ConfigProxyHelper.get().getCfgWithExpOrg(modelId, key);
    }

    public static boolean getCM012InitPeriodStatus(Long modelId) {
        return ConfigProxyHelper.get().getCM012InitPeriodStatus(modelId);
    }


    // 配置嵌套对象，不能直接转成 boolean。
    public static boolean getBoolChildParam(Long modelid, String key, String childKey) {

        return ConfigProxyHelper.get().getBoolChildParam(modelid, key, childKey);

    }

    /**
     * Boolean is returned as is, a String counts as true for "true" in any case or "1", and an
     * Integer counts as true only for 1. Everything else, null included, is false. For example
     * "TRUE" gives true, "0" gives false, and a Long 1 gives false because it is not an Integer.
     */
    public static boolean resolverConfigParam(Object result) {
        if (result instanceof Boolean) {
            return (boolean) result;
        } else if (result instanceof String) {
            return "true".equalsIgnoreCase(result.toString()) || "1".equals(result.toString());
        } else if (result instanceof Integer) {
            return 1 == (Integer)result;
        }
        return false;

    }

    /**
     * 财务参数的缓存
     *
     * @param modelid  模型ID
     * @param key      参数key
     * @param object   参数对象
     */
    public static void cacheIt(Long modelid, String key, Object object) {
        // Null values are not stored, so a later lookup misses instead of finding null.
        if (object == null) {
            return;
        }
        // The key joins the model id and key with a dot: model 12 and CM004 give "12.CM004".
        // remove and getCacheOrLoad (with a blank flag) use the same form.
        AppCacheServiceHelper.put(modelid + "." + key, object);
    }

    public static void cacheIt(Long modelid, String key, String childKey, Object object) {
        if (object == null) {
            return;
        }
        // Three-part key, for example "12.CM044.config". remove(Long, String) only clears the
        // two-part form.
        AppCacheServiceHelper.put(modelid + "." + key + "." + childKey, object);
    }

    /**
     * 从缓存获取参数配置，否则加载配置并写入缓存
     */
    public static Object getCacheOrLoad(long modelId, String key, String flag, Supplier<Object> sp){
        // The flag is appended with no separator: model 12, key CM005 and flag "_v" give
        // "12.CM005_v". A blank or null flag leaves "12.CM005", which matches what cacheIt writes.
        StringBuilder appCacheKey = new StringBuilder().append(modelId).append(".").append(key);
        if(StringUtils.isNotBlank(flag)) {
            appCacheKey.append(flag);
        }
        Object value = AppCacheServiceHelper.get(appCacheKey.toString());
        if (Objects.nonNull(value)) {
            return value;
        }

        // The per-thread lookup uses a separate key ending in "ThreadCache", so it never collides
        // with the application-cache key.
        StringBuilder threadCacheKey = new StringBuilder(appCacheKey).append("ThreadCache");
        value = ThreadCache.get(threadCacheKey.toString(), sp::get);
        // This writes under the same app-cache key that was read above, and skips null. A
        // null load is therefore never kept in the app cache.
        if (value != null) {
            AppCacheServiceHelper.put(appCacheKey.toString(), value);
        }
        return value;
    }

    public static void upgradeConfig(final Object modelId) {

        // Upgrades a single model and does not rebuild its child configuration rows.
        batchUpgradeConfig(Collections.singletonList(modelId), false);
    }

    /**
     * 批量升级财务参数
     * @param modelIds 需要升级的模型id集合
     * @param isUpdateOldChildConfig true:同时需要升级当前模型的分录子配置。
     *
     */
    public static void batchUpgradeConfig(final List<Object> modelIds, boolean isUpdateOldChildConfig) {
        // batchConfigModels is filled as a side effect of the mapping lambda below, so it holds
        // entries only once that stream's collect has run. Only local definitions with child
        // configuration are added.
        List<BatchConfigModel> batchConfigModels = new ArrayList<>(10);
        List<DynamicObject> configdys = new ArrayList<>(10);
        List<DynamicObject> childrenConfigdys = new ArrayList<>(10);
        List<ConfigModel> globalConfigs = ConfigEnum.getGlobalConfigData().stream()
                .map(p -> new ConfigModel(p)).
                collect(Collectors.toList());
        List<ConfigModel> localConfigs = ConfigEnum.getLocalConfigData().stream()
                .map(p -> {
                    ConfigModel configModel = new ConfigModel(p);
                    if (configModel.hasChildConfig()) {
                        batchConfigModels.add(configModel.getBatchConfigModel());
                    }
                    return configModel;
                })
                .collect(Collectors.toList());

        //查出指定模型及全局的所有配置
        Map<Long, List<DynamicObject>> configs = BusinessDataServiceHelper.loadFromCache(
                "bcm_configsetting",
                new QFilter[]{new QFilter(MODEL, "in", modelIds).or(MODEL, "=", Long.valueOf(0L))}
        ).values().stream().collect(Collectors.groupingBy(config -> config.getLong("model.id")));
        //创建需要添加的财务参数（含子配置）
        createConfigDy(modelIds, configs, localConfigs, configdys, childrenConfigdys);
        // Global definitions are created under model 0. The query above also loaded the model-0
        // rows, so globals that already exist are skipped.
        createConfigDy(Collections.singletonList(0L), configs, globalConfigs, configdys, childrenConfigdys);
        // Both saves share one transaction. A failure in either marks it for rollback and rethrows
        // as KDBizException with the exception text, so neither parent nor child rows persist.
        try (TXHandle tx = TX.required()) {
            try {
                // Empty lists are skipped, so a run with nothing missing writes nothing.
                if (!configdys.isEmpty()) {
                    SaveServiceHelper.save(configdys.toArray(new DynamicObject[0]));
                }
                if (!childrenConfigdys.isEmpty()) {
                    SaveServiceHelper.save(childrenConfigdys.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }

        }

        // Reached only if the transaction above did not throw.
        if (isUpdateOldChildConfig) {
            updateChildConfig(modelIds, batchConfigModels);
        }

    }

    /**
     * Loads every field of the saved bcm_adjustbiztypeconfig rows for the models and builds a
     * fresh row per model from each BatchConfigModel. Display fields of matching old rows are
     * carried over, then all old rows are deleted and the new ones saved in one transaction.
     */
    public static void updateChildConfig(final List<Object> modelIds, List<BatchConfigModel> batchConfigModels) {

        //批量更新调整业务类型配置
        Map<Long, List<DynamicObject>> batchConfigMap = Arrays.stream(BusinessDataServiceHelper.load(
                        "bcm_adjustbiztypeconfig",
                        String.join(",", EntityMetadataCache.getDataEntityType("bcm_adjustbiztypeconfig").getAllFields().keySet()),
                        new QFilter[]{new QFilter(MODEL, "in", modelIds)}))
                .collect(Collectors.groupingBy(p -> p.getLong("model.id")));
        Map<String, DynamicObject> modelConfigMap = new HashMap<>();
        List<DynamicObject> toSaveDy = new ArrayList<>(10);
        for (Object modelId : modelIds) {
            // The map is reused across models and cleared each time, so one model's rows never
            // match another's definitions.
            modelConfigMap.clear();
            //当前模型下的配置转为map
            batchConfigMap.getOrDefault(Long.parseLong(modelId.toString()), new ArrayList<>())
                    .stream().forEach(p -> {
                        // If two saved rows share a number, the later one replaces the earlier one
                        // in the map.
                        DynamicObject object = modelConfigMap.put(p.getString(NUMBER), p);
                    });
            batchConfigModels.stream()
                    .forEach(p -> {
                        // Only element 0 of toDy's result is used here.
                        DynamicObject newDy = p.toDy(modelId)[0];
                        // A definition with no saved row keeps its generated defaults.
                        if (modelConfigMap.containsKey(p.getNumber())) {
                            repairBatchConfigModel(newDy, modelConfigMap.get(p.getNumber()));
                        }
                        toSaveDy.add(newDy);
                    });
        }

        try (TXHandle tx = TX.required()) {
            try {
                // Deleting before saving keeps old and new rows from coexisting. On failure the
                // rollback restores the deleted rows. Unlike batchUpgradeConfig, save is called
                // even when toSaveDy is empty.
                DeleteServiceHelper.delete("bcm_adjustbiztypeconfig", new QFilter[]{new QFilter(MODEL, "in", modelIds)});
                SaveServiceHelper.save(toSaveDy.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }

        }

    }


    /**
     * 需要保持原来的展示编码
     * @param newConfigDy 新生成的配置
     * @param configDy 原有配置
     */
    private static DynamicObject repairBatchConfigModel(DynamicObject newConfigDy, DynamicObject configDy) {
        // Children are matched by businesstypevalue. For example, with new children A and B and
        // old children A and C, A takes C's sibling's old display fields from old A, B keeps its
        // defaults, and C is appended as a new child. newConfigDy is changed in place, and the
        // caller ignores the returned object.
        DynamicObjectCollection childConfigs = newConfigDy.getDynamicObjectCollection("entryentity");
        //old当前模型下的配置转为map
        Map<String, DynamicObject> containconfigs = new HashMap<>(10);
        configDy.getDynamicObjectCollection("entryentity")
                .forEach(p -> {
                    DynamicObject object = containconfigs.put(p.getString("businesstypevalue"), p);
                });

        childConfigs.forEach(childConfig -> {
            // Each old entry is removed once it is used, so what is left after the loop is exactly
            // the unmatched old entries.
            DynamicObject oldDy = containconfigs.remove(childConfig.getString("businesstypevalue"));
            if (oldDy != null) {
                childConfig.set("isshow", oldDy.get("isshow"));
                childConfig.set("presetname", oldDy.get("presetname"));
                childConfig.set("showname", oldDy.get("showname"));
                childConfig.set("entrydescription", oldDy.get("entrydescription"));
            }
        });

        // Unmatched old entries are appended with their businesstypevalue as well as the four
        // display fields.
        containconfigs.forEach((p, v) -> {
            DynamicObject newDy = childConfigs.addNew();
            newDy.set("isshow", v.get("isshow"));
            newDy.set("presetname", v.get("presetname"));
            newDy.set("showname", v.get("showname"));
            newDy.set("entrydescription", v.get("entrydescription"));
            newDy.set("businesstypevalue", v.get("businesstypevalue"));
        });

        return configDy;
    }


    /**
     * 取系统中没有的财务参数
     *
     * @param configs     系统中的财务参数
     * @param configModels 内置的 现有财务参数
     */
    private static void createConfigDy(List<Object> modelIds, Map<Long, List<DynamicObject>> configs,
                                       List<ConfigModel> configModels, List<DynamicObject> configdys,
                                       List<DynamicObject> childrenConfigdys) {

        modelIds.stream().forEach(modelId -> {

            Long model = Long.parseLong(modelId.toString());
            // Numbers already saved for this model. A model with no saved rows gets every
            // definition created.
            List<String> existConfig =
                    configs.get(model) == null ? new ArrayList<>(10) : configs.get(model).stream().map(config -> config.getString(NUMBER))
                            .collect(Collectors.toList());

            configModels.forEach(p -> {
                if (!existConfig.contains(p.getNumber())) {
                    DynamicObject[] dynamicObjects = p.toDy(model);
                    // The cache entry is written here, before the caller's transaction saves the
                    // row. A null isConfig value is not cached.
                    ConfigServiceHelper.cacheIt(model, p.getNumber(), p.isConfig());
                    // Element 0 is the main row and element 1 the child row, which is added only
                    // when the definition has child configuration. The two lists are therefore not
                    // aligned by index.
                    configdys.add(dynamicObjects[0]);
                    if (p.hasChildConfig()) {
                        childrenConfigdys.add(dynamicObjects[1]);
                    }
                }
            });
        });
    }

    /**
     * 为财务参数名称和描述设置多语言翻译
     */
    public static void transConfig() {
        // A null filter loads every bcm_configsetting row.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_configsetting", "id,name,number,description", (QFilter[]) null);
        for (DynamicObject dy : dys) {
            String name = dy.getString("name");
            String number = dy.getString("number");
            String description = dy.getString("description");
            // Rows with an empty name are not changed, but they are still passed to save below.
            if (StringUtils.isNotEmpty(name)) {
                Map<Lang, String> trans_name = ConfigModel.getLanguageTranslate(name, number);
                Map<Lang, String> trans_des = ConfigModel.getLanguageTranslateDesc(description, number);
                dy.set("name", LanguageUtil.getName(name, trans_name));
                dy.set("description", LanguageUtil.getName(description, trans_des));
            }
        }
        SaveServiceHelper.save(dys);
    }

    /**
     * 查看多组织模式
     */
    public static boolean isHwApp() {
        // P002 is neither in JSON_BOOLEAN_CONFIG nor CM012, so this is a plain boolean lookup on
        // model 0.
        return getBoolParam(Long.valueOf(0L), "P002");
    }

    public static void remove(Long modelId, String key) {
        // Clears only the two-part key. Entries written by the three-argument cacheIt stay.
        AppCacheServiceHelper.remove(modelId + "." + key);
    }


    /**
     * 从参数设置中读取扩展字段json。
     */
    public static Map<String,Object> getAdditionFieldMap(Long modelId, String configNumber) {

        QFBuilder configBuilder = new QFBuilder();
        configBuilder.add(new QFilter(MODEL, "=", modelId));
        configBuilder.add(new QFilter(NUMBER, "=", configNumber));
        // At most one row is read, matched on both model and number.
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", JSON, configBuilder.toArray());
        if (config != null) {
            String additionField = config.getString(JSON);

            // Returns null when the row is absent or its json column is empty, so callers must
            // check for null.
            if (!StringUtil.isEmptyString(additionField)) {
                return SerializationUtils.fromJsonString(additionField, Map.class);
            }
        }
        return null;
    }

    /**
     * 兼容方法：从CM052参数中读取config_num。
     */
    public static Map<String,Object> getCM052(Long modelId) {

        JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM052");

        // config_num is copied only when it is an Integer. Any other type, or a missing value,
        // gives null.
        if (json != null && json.get("config_num") instanceof Integer) {
            Map<String, Object> additionFieldMap = new HashMap<>(16);
            additionFieldMap.put("config_num", json.get("config_num"));
            return additionFieldMap;
        }
        return null;
    }

    /**
     * 根据key获取val 扩展字段可能包含多个参数 如：{"p1":123,"p2":234}
     *
     * @param configNumber 财务参数编码
     * @param controlSign 财务参数key
     */
    public static Object getAdditionFieldValue(Long modelId, String configNumber, String controlSign) {
        Map<String, Object> additionFieldMap = ConfigServiceHelper.getAdditionFieldMap(modelId, configNumber);

        // For stored JSON {"p1":123,"p2":234} and controlSign p2 the result is 234. A missing key,
        // a missing row or empty JSON all give null.
        if (additionFieldMap != null && additionFieldMap.containsKey(controlSign)) {
            return additionFieldMap.get(controlSign);
        }
        return null;
    }

    /**
     * 发布比较关联关系是否直接引用
     *
     * @return key:是否启用手工维护发布方案间关联关系,
     * value:直接引用的成员组合，一维，如：A维度1,B维度1, A维度1,B维度2， A维度2, B维度1,B维度2
     */
    public static Pair<Boolean, Set<String>> getConfigOfCMO04(Long modelId) {

        return ConfigProxyHelper.get().getConfigOfCMO04(modelId);

    }

    public static JSONArray getConfigCM005(long modelId) {
        // The callback passes the stored entryentity array, or null when there is no old data, to
        // repairConfigCM005. The query's result is cast to JSONArray.
        return (JSONArray) ParamSettingService.queryParamSetting(modelId, "CM005",
                oldData -> AdjustBusinessTypeUtil.repairConfigCM005(modelId, oldData == null ? null : ((com.alibaba.fastjson.JSONObject) oldData).getJSONArray("entryentity")));
    }

    /**
     * 锁定CM034 为1
     */
    public static void lockCM034(Long modelId) {
        // The lambda ignores its argument, so the saved value is always config 1 with a null
        // scenario, whatever was stored before.
        ParamSettingServiceHelper.save(modelId, "CM034", k -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", 1);
            jsonObject.put("scenario", null);
            return jsonObject;
        });

    }


    /**
     * 获取 CM044 参数配置
     */
    public static Pair<Boolean, List<SceneSettingVo>> getCM044SceneSetting(Long modelId) {

        // Cached per thread under "getConfig_<modelId>_CM044", for example "getConfig_12_CM044".
        // When the config flag is false the entries are not read and the list is empty.
        return (Pair<Boolean, List<SceneSettingVo>>) ThreadCache.get(String.format("getConfig_%d_CM044", modelId), () -> {
            boolean checkParam = ConfigServiceHelper.getBoolChildParam(modelId, "CM044", "config");
            List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
            if (checkParam) {
                JSONArray entryentity = (JSONArray) ParamSettingServiceHelper.getJsonChildKey(modelId, "CM044", "entryentity");
                // A missing or empty entry array leaves the list empty while the flag stays true.
                if (entryentity != null && !entryentity.isEmpty()) {
                    List<SceneSettingVo> list = SerializationUtils.fromJsonStringToList(entryentity.toString(), SceneSettingVo.class);
                    sceneSettingVoList.addAll(list);
                }
            }

            return Pair.onePair(checkParam, sceneSettingVoList);
        });

    }


    /**
     * 获取 CM053 参数配置
     */
    public static Pair<Boolean, List<SceneSettingVo>> getCM053SceneSetting(Long modelId) {

        // Same shape as CM044, under the key "getConfig_<modelId>_CM053".
        return (Pair<Boolean, List<SceneSettingVo>>) ThreadCache.get(String.format("getConfig_%d_CM053", modelId), () -> {
            boolean checkParam = ConfigServiceHelper.getBoolChildParam(modelId, "CM053", "config");
            List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
            if (checkParam) {
                JSONArray entryentity = (JSONArray) ParamSettingServiceHelper.getJsonChildKey(modelId, "CM053", "entryentity");
                if (entryentity != null && !entryentity.isEmpty()) {
                    List<SceneSettingVo> list = SerializationUtils.fromJsonStringToList(entryentity.toString(), SceneSettingVo.class);
                    sceneSettingVoList.addAll(list);
                }
            }


            return Pair.onePair(checkParam, sceneSettingVoList);
        });

    }
    public static CM053SettingEnum checkCM053SceneSetting( Long modelId, Long sceneId ){

        // The scene member must exist, because its number is read below without a null check.
        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, sceneId);
        Pair<Boolean, List<SceneSettingVo>> cm053SceneSetting = getCM053SceneSetting(modelId);
        if(cm053SceneSetting.p1){
            // The first entry with the same scene number, type APPLY and setting NOT_CONTROL or
            // FORBIDDEN_MERGE decides the result. Matching entries with other types or settings
            // are skipped and the scan goes on.
            for(SceneSettingVo sceneSettingVo : cm053SceneSetting.p2){

                if(sceneMember.getNumber().equals(sceneSettingVo.getSceneNumber())){
                    if(CM053TypeEnum.APPLY.getValue().equals(sceneSettingVo.getType())){
                        if(sceneSettingVo.getSetting().equals(CM053SettingEnum.NOT_CONTROL.getValue())){
                            return CM053SettingEnum.NOT_CONTROL;
                        }
                        if(sceneSettingVo.getSetting().equals(CM053SettingEnum.FORBIDDEN_MERGE.getValue())){
                            return CM053SettingEnum.FORBIDDEN_MERGE;
                        }
                    }
                }
            }
        }
        // Also the result when CM053 is disabled or no entry applies.
        return CM053SettingEnum.ONLY_TIP;
    }

    public static List<SamePeriodLastYearVo> getCM056Config(long modelId) {

        // Cached per thread under "getCM056Config_<modelId>_CM056". A disabled flag yields an
        // empty list.
        return (List<SamePeriodLastYearVo>) ThreadCache.get(String.format("getCM056Config_%d_CM056", modelId), () -> {

            boolean checkParam = getBoolChildParam(modelId, "CM056", "config");
            List<SamePeriodLastYearVo> result = new ArrayList<>(16);
            if (checkParam) {
                JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM056");
                // The entry array is turned back into a JSON string and parsed into value objects.
                // A missing or empty array leaves the list empty.
                if (json != null && json.get("entryentity") != null) {
                    String jsonStr = json.get("entryentity").toString();
                    if (!StringUtil.isEmptyString(jsonStr)) {
                        List<SamePeriodLastYearVo> list = SerializationUtils.fromJsonStringToList(jsonStr, SamePeriodLastYearVo.class);
                        result.addAll(list);

                    }

                }
            }
            return result;
        }
        );

    }

    public static String getExchangePeriodForLastYear(long modelId, String sceario, String currentPeriod) {
        List<SamePeriodLastYearVo> periodLastYearVos = getCM056Config(modelId);
        if (CollectionUtils.isNotEmpty(periodLastYearVos)) {
            // sceario must be non-null, since equals is called on it.
            Optional<SamePeriodLastYearVo> vo = periodLastYearVos.stream().filter(e -> sceario.equals(e.getSceario()) && currentPeriod.equals(e.getCurrentPeriod())).findFirst();
            // A match counts only if its exchange period is non-empty. For example, with an entry
            // for scenario s1 and period P03 mapped to P12, the call (s1, P03) returns P12 and
            // (s1, P04) returns P04.
            if (vo.isPresent() && org.apache.commons.lang3.StringUtils.isNotEmpty(vo.get().getExchangePeriod())) {
                return vo.get().getExchangePeriod();
            }
        }
        return currentPeriod;
    }

    /**
     * 获取当前模型下的 非叶子节点需要归属 参数
     */
    public static boolean getNonLeafOfCM030(Long modelId) {
        // CM030 is read here through its "ismerge" field, not through the "config" route that
        // getBoolParam(Long, String) would use.
        return getBoolParam(modelId, "CM030", "ismerge");
    }

    /**
     * 获取参数
     *
     * @param paramNum 参数编码
     */
    public static JSONObject getJsonParamNoModel(String paramNum) {
        return ConfigProxyHelper.get().getJSON(0L, paramNum);
    }

    /**
     * 获取预加载模型
     */
    public static Set<String> getPreLoadModel(){
        DynamicObject param = QueryServiceHelper.queryOne("epbs_preset_param", "id", new QFilter("number", "=", "isPreLoadIC").toArray());
        // A missing preset or an id of 0 gives an empty set.
        if (param == null || param.getLong("id") == 0) {
            return new HashSet<>(0);
        }
        DynamicObject params = BusinessDataServiceHelper.loadSingle(param.getLong("id"), "epbs_preset_param");
        // Keeps entries with a non-zero model whose params flag is true. The set removes repeated
        // model ids.
        Set<Long> modelIds= params.getDynamicObjectCollection("entryentity").stream().filter(f->f.getLong("model.id")!=0 && f.getBoolean("params")).map(m->m.getLong("model.id")).collect(Collectors.toSet());
        Set<String> numbers=new HashSet<>(modelIds.size());
        // Each id is turned into a model number, and repeated numbers collapse in the set.
        modelIds.forEach(m-> numbers.add(MemberReader.findModelNumberById(m)));
        return numbers;
    }

    /**
     * 获取检查组织是否提交
     */
    public static boolean getCM024CheckReportSubmit(Long modelId){
        return ParamSettingServiceHelper.getBooleanWithChild(modelId, "CM024", "checkreportsubmit");
    }


    /**
     * 根据参数，筛选出在忽略范围内的组织
     * 1. 先在多条目参数中按场景，年份，期间筛选出需要的组织范围
     * 2. 根据多条目参数筛选组织范围拿到组织id
     * 3. 根据组织id拿到组织number
     * @return 返回无需检查是否提交的组织
     */
    public static Set<String> getCM024IgnoreCheckOrg( Long modelId, Long sceneId, Long yearId, Long periodId){
        Set<String> orgNumberSet = new HashSet<>(16);
        JSONObject  params = ParamSettingServiceHelper.getJSON(modelId, "CM024");
        // A missing parameter or entry array gives an empty set.
        JSONArray entry = params == null ? null : params.getJSONArray("entryentity");
        if(entry==null){
            return orgNumberSet;
        }
        List<Map<String, String>> multiEntityList = new ArrayList<>(10);
        for(Object o:entry){

            JSONObject jsonObject = (JSONObject)o;
            Long tmpScenarioId = LongUtil.toLong(jsonObject.get("scenario"));
            Long tmpYearId = LongUtil.toLong(jsonObject.get("year"));
            // Period is read as a string and the others as raw values. All three are converted by
            // LongUtil.
            Long tmpPeriodId = LongUtil.toLong(jsonObject.getString("period"));
            boolean needIgnore = true;
            // A positive id in an entry must equal the argument, and zero or less matches any
            // value. For example, an entry with scenario 5, year 0 and period 7 is kept for the
            // call (5, 9, 7) and dropped for (5, 9, 8).
            if(tmpScenarioId>0 && !Objects.equals(sceneId,tmpScenarioId)){
                needIgnore = false;
            }
            if(tmpYearId>0 && !Objects.equals(yearId,tmpYearId)){
                needIgnore = false;
            }
            if(tmpPeriodId>0 && !Objects.equals(periodId,tmpPeriodId)){
                needIgnore = false;
            }
            if(needIgnore){
                Map<String, String> orgRange = new HashMap<>(16);
                // The entry's oid, pid and range are stored under id, pid and scope for
                // QueryMemberDetailsHelper.
                orgRange.put(ID, jsonObject.getString("oid"));
                orgRange.put("pid", jsonObject.getString("pid"));
                orgRange.put("scope", jsonObject.getString("range"));
                multiEntityList.add(orgRange);
            }
        }
        // Organisations are queried only when at least one entry matched. The resolved member ids
        // are then turned into organisation numbers.
        if(!multiEntityList.isEmpty()){
            Set<Long> orgIdSet = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree", multiEntityList);
            orgNumberSet = OrgServiceHelper.getOrgList(modelId, new ArrayList<>(orgIdSet))
                    .stream().map(r -> r.getString(NUMBER)).collect(Collectors.toSet());
        }
        return orgNumberSet;
    }

}
