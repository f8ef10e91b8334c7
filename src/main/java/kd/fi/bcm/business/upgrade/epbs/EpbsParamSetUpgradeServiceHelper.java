/*
 * Copies the listed models' parameter settings from the consolidation tables (t_bcm_configsetting,
 * t_bcm_logsetting and their entry tables) into t_epbs_param_set; when run through upgrade, all
 * writes share one required transaction. The constructor loads the preset parameter catalogue once
 * into an unmodifiable map keyed by number. Every step uses that map for the target parameter id
 * and its isolate flag. upgrade runs the steps in a fixed order: single-valued preset parameters,
 * then per-number custom and common form converters, then non-preset extension parameters, then
 * the audit-log flag. Most converters read configsetting rows newest first and pass a
 * row-to-ConfigVO function to batchUpdateEntry, which keeps the first row per model, filters by
 * the isolate flag, and deletes then inserts the target rows.
 */
package kd.fi.bcm.business.upgrade.epbs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * description: 升级参数设置服务
 */
public class EpbsParamSetUpgradeServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(EpbsParamSetUpgradeServiceHelper.class);
    /**
     * Preset catalogue keyed by parameter number, filled once in the constructor and not changed
     * afterwards. Any number looked up in it by a converter must exist in t_epbs_preset_param,
     * because a missing key yields null and the following getId or isIsolate call would fail.
     */
    private final Map<String, PresetParamVO> epbsPresetParam;
    // 默认参数树节点
    private List<Long> treeIds = Arrays.asList(1808880221076591616L, 1924587608428539904L);

    /**
     * The catalogue reflects the preset table at construction time, so preset rows added later are
     * not seen by this instance.
     */
    public EpbsParamSetUpgradeServiceHelper() {
        //读取epbs 支持的预制参数列表
        String sql = "select fid,fnumber,ftype,fformtype,fisolate,fissys from t_epbs_preset_param;";
        List<Map<String, Object>> presetParamList = new ArrayList<>(100);
        // Reads the whole preset table on the epm route; an empty result leaves the map empty, and
        // then upgradeExtendParam returns early and the default-form pass writes nothing.
        try (DataSet queryDataSet = DB.queryDataSet("queryEPMParam", DBRoute.of("epm"), sql)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Map<String, Object> rowData = Maps.newHashMapWithExpectedSize(16);
                rowData.put("id", next.getLong("fid"));
                rowData.put("number", next.getString("fnumber"));
                rowData.put("type", next.getInteger("ftype"));
                rowData.put("formtype", next.getInteger("fformtype"));
                rowData.put("isolate", next.getBoolean("fisolate"));
                rowData.put("issys", next.getBoolean("fissys"));
                presetParamList.add(rowData);
            }
        }
        Map<String, PresetParamVO> epbsPresetParamMap = new HashMap<>(16);
        for (Map<String, Object> paramMap : presetParamList) {
            // If two rows share a number, put keeps the one read last; a null fnumber would make
            // toString throw.
            epbsPresetParamMap.put(paramMap.get("number").toString(), convertMap2PresetParamVO(paramMap));
        }
        // Wrapped read-only so the converters all share one catalogue that none of them can alter.
        epbsPresetParam = MapUtils.unmodifiableMap(epbsPresetParamMap);
        // Logs the localized label followed by the key list in List format, for example the label
        // then [CM005, CM018].
        LOGGER.info(ResManager.loadKDString("已经预置的参数", "EpbsParamSetUpgradeServiceHelper_2", "fi-bcm-business", new Object[0])
                +presetNumbers());
    }

    private PresetParamVO convertMap2PresetParamVO(Map<String, Object> presetParam) {
        // The casts unbox into the primitive constructor parameters, so a null id, type, form type
        // or flag column would throw here.
        return new PresetParamVO((Long) presetParam.get("id"),
                (Integer) presetParam.get("formtype"),
                (Integer) presetParam.get("type"),
                (Boolean) presetParam.get("isolate"),
                (Boolean) presetParam.get("issys"));
    }

    /**
     * 升级参数
     *
     * @param modelIds 模型id
     * @return 升级失败的参数编码列表
     */
    public List<String> upgrade(List<Long> modelIds) {
        // TX.required joins a surrounding transaction or opens one. Every batch below runs in it,
        // and the handle closes when the block ends, including on the early returns.
        try (TXHandle txHandle = TX.required()) {
            try {
                // An empty model list returns before any query, so none of the IN lists built
                // later can be empty.
                if (modelIds.isEmpty()) {
                    return new ArrayList<>();
                }
                List<String> numbers = presetNumbers();
                // The default-form pass covers every catalogue number. If it reports failed
                // numbers, the later steps are skipped and that list is returned.
                List<String> failedNumbers = upgradeDefaultForm(modelIds, numbers);
                if (CollectionUtils.isNotEmpty(failedNumbers)) {
                    return failedNumbers;
                }
                // These steps run after the default-form pass, so their delete-then-insert
                // replaces whatever that pass wrote for the same parameter and model.
                upgradeCustomForm(modelIds);
                upgradeCommonForm(modelIds);
                upgradeExtendParam(modelIds);
                upgradeAuditLog(modelIds);
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes every batch already written in this
                // transaction, including those from earlier steps.
                txHandle.markRollback();
                throw e;
            }
        }
        return new ArrayList<>();
    }

    private List<String> presetNumbers() {
        // Returns a fresh mutable copy of the catalogue keys in the map's iteration order.
        return new ArrayList<>(epbsPresetParam.keySet());
    }

    /**
     * Builds {config, self} for isSupportNewMytemplate. config is copied as stored, and self is
     * taken from the parsed fjson only when fjson is non-empty, so a row without fjson yields just
     * the config key.
     */
    private void upgradeIsSupportNewMyTemplate(List<Long> modelIds) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "isSupportNewMytemplate");
        batchUpdateEntry(dataList, "isSupportNewMytemplate", data -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", data.get("config"));
            Object json = data.get("json");
            if (json != null && StringUtils.isNotEmpty(json.toString())) {
                JSONObject extParam = JSONObjectUtil.parseObjectOrder(json.toString());
                jsonObject.put("self", extParam.get("self"));
            }
            return new ConfigVO(LongUtil.toLong(data.get("model")), JSONUtils.toString(jsonObject), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
        });
    }

    /**
     * Handles only parameters whose data type is single-valued, using the newest configsetting row
     * per number and model. A global row (model 0) of a non-isolated parameter updates the
     * existing target row in place. A model row of an isolated parameter replaces the target row
     * by delete and insert. Other combinations, such as a model-7 row of a non-isolated parameter,
     * are ignored.
     */
    private List<String> upgradeDefaultForm(List<Long> modelIds, List<String> numbers) {
        List<String> failedNumbers = new ArrayList<>();
        Map<String, List<ConfigVO>> number2Value = getNumber2Value(modelIds, numbers);
        List<Object[]> sqlParam = new ArrayList<>();
        List<Object[]> updateSqlParam = new ArrayList<>();
        List<Object[]> deleteSqlParam = new ArrayList<>();
        number2Value.forEach((k, v) -> {
            PresetParamVO presetParamVO = epbsPresetParam.get(k);
            // The keys come from rows matched by the IN list of catalogue numbers, so the lookup
            // finds a catalogue entry.
            long id = presetParamVO.getId();
            if (isSingleValueParam(k)) {
                v.forEach(configVO -> {
                    if (configVO.getFmodelid() == 0 && !presetParamVO.isIsolate()) {
                        // Order matches updateSql: fparams, fmodifytime and fmodifierid, then the
                        // where keys fid and fmodelid, which is 0 in this branch.
                        Object[] param = new Object[]{configVO.getFconfig(), configVO.getFmodifytime(), configVO.getFmodifierid(), id, configVO.getFmodelid()};
                        updateSqlParam.add(param);
                    }
                    if (configVO.getFmodelid() != 0 && presetParamVO.isIsolate()) {
                        deleteSqlParam.add(new Object[]{id, configVO.getFmodelid()});
                        // Order matches insertSql, with a new global id as the entry id. The
                        // delete queued just above removes any existing row for the same parameter
                        // and model first.
                        Object[] param = new Object[]{id, DB.genGlobalLongId(), configVO.getFmodelid(), configVO.getFconfig(), configVO.getFmodifytime(), configVO.getFmodifierid()};
                        sqlParam.add(param);
                    }
                });
            }
        });
        String deleteSql = "delete from t_epbs_param_set where fid=? and fmodelid=?";
        String insertSql = "insert into t_epbs_param_set (fid,fentryid,fmodelid,fparams,fmodifytime,fmodifierid) values (?,?,?,?,?,?)";
        String updateSql = "update t_epbs_param_set set fparams=?,fmodifytime=?,fmodifierid=? where fid=? and fmodelid=?";
        // Deletes must run before inserts, or the fresh rows would be removed. The updates touch
        // only model-0 rows, which the delete and insert lists never contain.
        executeSql(DBRoute.of(CloudTypeEnum.EPM.name()), deleteSql, deleteSqlParam);
        executeSql(DBRoute.of(CloudTypeEnum.EPM.name()), insertSql, sqlParam);
        executeSql(DBRoute.of(CloudTypeEnum.EPM.name()), updateSql, updateSqlParam);
        return failedNumbers;
    }

    /**
     * Groups newest-first rows by number, keeping one ConfigVO per number and model. The key
     * number|model, for example CM018|5, is added to the set on the first (newest) row. Older rows
     * for the same pair fail the add and are dropped.
     */
    private Map<String, List<ConfigVO>> getNumber2Value(List<Long> modelIds, List<String> numbers) {
        List<Map<String, Object>> list = batchGetJsonAndConfigModifyTimeDesc(modelIds, numbers);
        Set<String> insertModelIds = new HashSet<>(16);
        Map<String, List<ConfigVO>> number2Value = new HashMap<>();
        for (Map<String, Object> row : list) {
            number2Value.putIfAbsent(row.get("number").toString(), new ArrayList<>());
            if (insertModelIds.add(row.get("number") + "|" + row.get("model"))) {
                // The modifier is cast rather than converted, so it must already be a Long or
                // null.
                number2Value.get(row.get("number").toString()).add(new ConfigVO(LongUtil.toLong(row.get("model")), (String) row.get("config"), (Long) row.get("modifier"), (Date) row.get("modifytime")));
            }
        }
        return number2Value;
    }

    private boolean isSingleValueParam(String k) {
        PresetParamVO presetParamVO = epbsPresetParam.get(k);
        // Maps the catalogue type index to PsDataTypeEnum and asks whether that data type holds a
        // single value.
        return PsDataTypeEnum.getByIndex(presetParamVO.getType()).isSingleParam();
    }

    private void executeSql(DBRoute dbRoute, String sql, List<Object[]> sqlParam) {
        // Skips the call when there is nothing to run, so callers can pass lists that may be
        // empty. Otherwise all parameter arrays go into one executeBatch.
        if (CollectionUtils.isEmpty(sqlParam)) {
            return;
        }
        DB.executeBatch(dbRoute, sql, sqlParam);
    }


    public void upgradeCustomForm(List<Long> modelIds) {
        // Each call reads its own configsetting rows and replaces the matching target rows. CM021,
        // CM004 and CM043 share one converter, as do CM044, CM053 and CM056.
        upgradeCM005(modelIds);
        upgradeCM024(modelIds);
        upgradeCM018(modelIds);
        upgradeCM041(modelIds);
        upgradeCM034(modelIds);
        upgradeCM021(modelIds, "CM021");
        upgradeCM021(modelIds, "CM004");
        upgradeCM021(modelIds,"CM043");
        upgradeCM053(modelIds, "CM044");
        upgradeCM053(modelIds, "CM053");
        upgradeCM053(modelIds, "CM056");
    }

    /**
     * 批量生成t_epbs_param_set数据
     *
     * @param dataList Configsetting数据
     * @param number   参数编码
     * @param func     Configsetting与epbs_param_set的转换，
     */

    public void batchUpdateEntry(List<Map<String, Object>> dataList, String number, Function<Map<String, Object>, ConfigVO> func) {
        if (CollectionUtils.isNotEmpty(dataList)) {
            // Tracks the models already written, so only the first row per model counts; since
            // callers pass rows newest first, that row is the newest.
            Set<Long> modelIds = new HashSet<>(16);
            String sql = "INSERT INTO t_epbs_param_set(fid, fentryid, fseq, fmodelid, fparams,fmodifierid, fmodifytime) VALUES (?, ?, 0, ?, ?, ?, ?)";
            List<Object[]> sqlParams = new ArrayList<>(10);
            List<Object[]> deleteParams = new ArrayList<>(10);
            // Both lookups require number to be in the catalogue.
            long id = epbsPresetParam.get(number).getId();
            boolean isolate = epbsPresetParam.get(number).isIsolate();
            dataList.forEach(e -> {
                ConfigVO p = func.apply(e);
                // A row is written only when the function returns a value with a model id, the
                // model has not been seen, and the model fits the isolate flag: isolated
                // parameters take only non-zero models, the others only model 0. Because add runs
                // before the isolate check, a rejected row still marks its model as seen. Example:
                // isolated, with models 7, 0, 7 in that order, gives one row, for 7.
                if (p != null && p.getFmodelid() != null && modelIds.add(p.getFmodelid()) && ((isolate && p.getFmodelid() != 0) || (!isolate && p.getFmodelid() == 0))) {
                    List<Object> list = new ArrayList<>(10);
                    // Values follow the insert column order after the fixed fseq 0: fid, fentryid,
                    // fmodelid, fparams, fmodifierid, fmodifytime.
                    list.add(id);
                    list.add(GlobalIdUtil.genGlobalLongId());
                    list.add(p.getFmodelid());
                    list.add(p.getFconfig());
                    list.add(p.getFmodifierid());
                    list.add(p.getFmodifytime());
                    sqlParams.add(list.toArray());
                    deleteParams.add(new Object[]{id, p.getFmodelid()});
                }
            });
            // The delete runs before the insert in the same transaction, so a rerun replaces the
            // row for each parameter and model instead of adding another.
            executeSql(new DBRoute(CloudTypeEnum.EPM.name()), "delete from t_epbs_param_set where fid=? and fmodelid = ?", deleteParams);
            executeSql(new DBRoute(CloudTypeEnum.EPM.name()), sql, sqlParams);
        }

    }

    /**
     * 系统参数增加配置项
     *
     * @param modelIds 更新的模型Id列表
     */
    public void upgradeCM018(List<Long> modelIds) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM018");
        batchUpdateEntry(dataList, "CM018", data -> {
            JSONObject jsonObject = new JSONObject();
            // checkreport becomes a boolean from config. processselection comes from fjson and
            // defaults to "1" when fjson is empty; it is null if fjson lacks that key.
            jsonObject.put("checkreport", checkIsBoolean((String) data.get("config")));
            String json = (String) data.get("json");
            String processSelection = StringUtils.isEmpty(json) ? "1" : JSONObjectUtil.parseObjectOrder(json).getString("processselection");
            jsonObject.put("processselection", processSelection);
            return new ConfigVO(LongUtil.toLong(data.get("model")), JSONUtils.toString(jsonObject), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
        });
    }

    /**
     * 判断configsetting中fconfig的值是否表示“是”
     *
     * @param booleanConfig fconfig的值
     * @return 为1、true或“是”时返回true
     */
    private boolean checkIsBoolean(String booleanConfig) {
        // Compares against the exact strings "1" and "true" and the localized word for yes.
        // Anything else, including null, "0" or "TRUE", gives false.
        if (!"1".equals(booleanConfig) && !"true".equals(booleanConfig) && !ResManager.loadKDString("是", "EpbsParamSetUpgradeServiceHelper_1", "fi-bcm-business", new Object[0]).equals(booleanConfig)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 多选框类参数的整改逻辑
     *
     * @param modelIds 模型id
     * @param numbers  参数编码
     */
    public void upgradeMoreCheckBox(List<Long> modelIds, List<String> numbers) {
        // Default params per number from the preset table, used as they are for models without
        // business-type entries.
        Map<String, String> map = getEPMPresetParam(numbers);
        for (String number : numbers) {
            List<Map<String, Object>> list = queryConfigFromAdjBizType(modelIds, number);
            // Groups the entries by model. The cast requires the model id to be a Long, and
            // groupingBy rejects a null key.
            Map<Long, List<Map<String, Object>>> groupByModelMap = list.stream().collect(Collectors.groupingBy(r -> (Long) r.get("model")));
            List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, number);
            // For each model, the converter either keeps the preset default text or replaces it
            // with a JSON object that maps each business type value to its isshow flag.
            batchUpdateEntry(dataList, number, data -> {
                String params = map.get(number);
                List<Map<String, Object>> childrenList = groupByModelMap.get(LongUtil.toLong(data.get("model")));
                if (childrenList != null && !childrenList.isEmpty()) {
                    Map<String, Boolean> businesstyMap = new HashMap<>(4);
                    for (Map<String, Object> objectMap : childrenList) {
                        String businessType = (String) objectMap.get("businesstypevalue");
                        // Entries with an empty business type are skipped, and a repeated business
                        // type keeps the flag of the last entry read.
                        if (StringUtils.isNotEmpty(businessType)) {
                            businesstyMap.put(businessType, (Boolean) objectMap.get("isshow"));
                        }
                    }
                    params = JSONUtils.toString(businesstyMap);
                }
                return new ConfigVO(LongUtil.toLong(data.get("model")), params, LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
            });
        }
    }


    /**
     * 回写单据类型
     *
     * @param modelIds 模型id
     */
    public void upgradeCM005(List<Long> modelIds) {
        // Entry rows supply the content, while configsetting supplies only the modifier and modify
        // time per model.
        List<Map<String, Object>> list = queryConfigFromAdjBizType(modelIds, "CM005");
        List<Map<String, Object>> configDataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM005");
        Map<Long, Map<String, Object>> modifyInfoMap = Maps.newHashMapWithExpectedSize(16);
        // Rows come newest first and only the first one per model is kept, so with several rows
        // per model the map keeps the newest row's modifier and time.
        for (Map<String, Object> rowData : configDataList) {
            modifyInfoMap.putIfAbsent(LongUtil.toLong(rowData.get("model")), rowData);
        }


        Map<Long, List<Map<String, Object>>> groupByModelMap = list.stream().collect(Collectors.groupingBy(r -> (Long) r.get("model")));
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Iterates over the models that have entries. A model with entries but no configsetting
        // row, or with a null modifier or time, is left out and keeps its existing target row.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : groupByModelMap.entrySet()) {
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
            Long modelId = entry.getKey();
            Map<String, Object> modifyInfo = modifyInfoMap.get(modelId);
            if (modifyInfo != null && modifyInfo.get("modifier") != null && modifyInfo.get("modifytime") != null && !entry.getValue().isEmpty()) {
                data.put("model", modelId);
                data.put("modifier", modifyInfo.get("modifier"));
                data.put("modifytime", modifyInfo.get("modifytime"));
                // Each entry becomes {isshow, showname: {zh_CN: name}, businesstypevalue}; the
                // display name is stored under the zh_CN key only.
                List<Map<String, Object>> entryList = entry.getValue().stream().map(e -> {
                    Map<String, Object> map = new HashMap<>(4);
                    map.put("isshow", e.get("isshow"));
                    Map<String, Object> nameMap = new HashMap<>(4);
                    nameMap.put("zh_CN", e.get("showname"));
                    map.put("showname", nameMap);
                    map.put("businesstypevalue", e.get("businesstypevalue"));
                    return map;
                }).collect(Collectors.toList());
                Map<String, Object> v = new HashMap<>(1);
                // Wrapped as {"entryentity": [...]} and serialized before batchUpdateEntry, whose
                // converter just copies the prepared fields.
                v.put("entryentity", entryList);
                data.put("param", JSONUtils.toString(v));
                dataList.add(data);
            }
        }
        batchUpdateEntry(dataList, "CM005", data -> new ConfigVO(LongUtil.toLong(data.get("model")), (String) data.get("param"), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime")));
    }

    /**
     * 升级通用表单的参数设置
     *
     * @param modelIds 模型id
     */
    public void upgradeCommonForm(List<Long> modelIds) {

        // Each step below handles different parameter numbers, so the steps write disjoint sets of
        // target rows.
        upgradeCM032(modelIds);
        upgradeCM012(modelIds);
        upgradeCM047(modelIds);
        upgradeCM052(modelIds);
        upgradeCM030(modelIds);

        upgradeIsSupportNewMyTemplate(modelIds);
        // These four numbers go through the business-type checkbox converter, each taking its
        // default from the preset table.
        upgradeMoreCheckBox(modelIds, Arrays.asList("CM003", "CM014", "CM049","CM045"));
    }

    /**
     * 将config与json中的期间状态合并写入参数
     *
     * @param modelIds 模型id
     */
    private void upgradeCM012(List<Long> modelIds) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM012");
        batchUpdateEntry(dataList, "CM012", data -> {
            // params keeps the raw config text. periodStatus stores fjson as a string without
            // parsing and is added only when fjson is non-empty. Example: config "1" with empty
            // fjson gives {"params":"1"}.
            String config = (String) data.get("config");
            String json = (String) data.get("json");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("params", config);
            if (StringUtils.isNotEmpty(json)) {
                jsonObject.put("periodStatus", json);
            }
            return new ConfigVO(LongUtil.toLong(data.get("model")), jsonObject.toJSONString(), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
        });
    }

    /**
     * 按修改时间倒序获取Configsetting表中某个number下的数据，主要是fjson字段
     *
     * @param modelIds 模型id
     * @param number   编码
     * @return 查询结果
     */
    private List<Map<String, Object>> getJsonAndConfigModifyTimeDesc(List<Long> modelIds, String number) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        if (modelIds.isEmpty()) {
            return dataList;
        }
        // Model ids are inlined as text, so [1, 2] becomes "fmodelid in (1,2)", and the number is
        // inlined in quotes. The empty-list check above keeps the IN list from being empty.
        List<String> idStrList = modelIds.stream().map(x -> x + "").collect(Collectors.toList());
        // Ordering by modify time descending lets batchUpdateEntry and the other first-wins maps
        // keep the newest row per model.
        String sqlConfigSetting = "select fid,fmodelid,fnumber,fconfig,fjson,fmodifierid,fmodifytime,fdescriptioin,fignoredimensionlesreport,flinkcreatetype from t_bcm_configsetting where fmodelid in (" + String.join(",", idStrList) + ") and fnumber = '" + number + "' order by fmodifytime desc;";
        // try-with-resources closes the data set even if reading a row throws.
        try (DataSet queryDataSet = DB.queryDataSet("queryConfigSetting", BCMConstant.DBROUTE, sqlConfigSetting)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Map<String, Object> rowData = Maps.newHashMapWithExpectedSize(16);
                rowData.put("id", next.getLong("fid"));
                rowData.put("model", next.getLong("fmodelid"));
                rowData.put("number", next.getString("fnumber"));
                rowData.put("config", next.getString("fconfig"));
                rowData.put("json", next.getString("fjson"));
                rowData.put("modifier", next.getLong("fmodifierid"));
                rowData.put("modifytime", next.getDate("fmodifytime"));
                // Only some converters use the extra columns such as ignoredimensionlesreport,
                // linkcreatetype and description, but they are read for every number.
                rowData.put("ignoredimensionlesreport", next.getBoolean("fignoredimensionlesreport"));
                rowData.put("linkcreatetype", next.getString("flinkcreatetype"));
                rowData.put("description", next.getString("fdescriptioin"));
                dataList.add(rowData);
            }
        }
        return dataList;
    }

    /**
     * 按修改时间倒序批量获取Configsetting表中多个number下的数据，主要是fjson字段
     *
     * @param modelIds 模型id
     * @param numbers  编码
     * @return 查询结果
     */
    private List<Map<String, Object>> batchGetJsonAndConfigModifyTimeDesc(List<Long> modelIds, List<String> numbers) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Either list being empty returns no rows, which also keeps both IN lists non-empty.
        if (modelIds.isEmpty() || numbers.isEmpty()) {
            return dataList;
        }
        List<String> idStrList = modelIds.stream().map(x -> x + "").collect(Collectors.toList());
        // Same shape as the single-number query but for several numbers at once: [CM018, CM024]
        // gives "fnumber in ('CM018','CM024')". It selects fewer columns and no fid.
        String sqlConfigSetting = "select fmodelid,fnumber,fconfig,fjson,fmodifierid,fmodifytime from t_bcm_configsetting where fmodelid in (" + String.join(",", idStrList) + ") and fnumber in ('" + String.join("','", numbers) + "') order by fmodifytime desc;";
        try (DataSet queryDataSet = DB.queryDataSet("batchQueryConfigSetting", BCMConstant.DBROUTE, sqlConfigSetting)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Map<String, Object> rowData = Maps.newHashMapWithExpectedSize(16);
                rowData.put("model", next.getLong("fmodelid"));
                rowData.put("number", next.getString("fnumber"));
                rowData.put("config", next.getString("fconfig"));
                rowData.put("json", next.getString("fjson"));
                rowData.put("modifier", next.getLong("fmodifierid"));
                rowData.put("modifytime", next.getDate("fmodifytime"));
                dataList.add(rowData);
            }
        }
        return dataList;
    }

    private Map<String, String> getEPMPresetParam(List<String> numbers) {
        // Maps each requested number to its fdefaultparams text; numbers without a row are absent,
        // so get returns null for them.
        Map<String, String> map = new HashMap<>(16);
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        if (numbers.isEmpty()) {
            return map;
        }
        String sql = "select fnumber,fdefaultparams from t_epbs_preset_param where fnumber in ('" + String.join("','", numbers) + "');";
        try (DataSet queryDataSet = DB.queryDataSet("queryEPMParam", DBRoute.of("epm"), sql)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Map<String, Object> rowData = Maps.newHashMapWithExpectedSize(16);
                rowData.put("number", next.getString("fnumber"));
                rowData.put("defaultparams", next.getString("fdefaultparams"));
                dataList.add(rowData);
            }
        }
        // If several rows share a number, the one read last overwrites the earlier ones.
        dataList.forEach(dy -> {
            String s = map.put((String) dy.get("number"), (String) dy.get("defaultparams"));
        });
        return map;
    }

    /**
     * 从单据类型配置周边表中查询配置信息
     *
     * @param modelIds 模型id
     * @param number   参数编码
     */
    private List<Map<String, Object>> queryConfigFromAdjBizType(List<Long> modelIds, String number) {
        // Two queries: master rows of t_bcm_adjbiztypecfg for the models and number, then their
        // entry rows, each tagged with its model through the master id. Returns an empty list when
        // no master row matches.
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        if (modelIds.isEmpty()) {
            return dataList;
        }
        List<String> idStrList = modelIds.stream().map(x -> x + "").collect(Collectors.toList());
        String masterSql = "select fid,fmodelid,fnumber from t_bcm_adjbiztypecfg where fmodelid in (" + String.join(",", idStrList) + ") and fnumber = '" + number + "';";
        List<String> masterFidList = new ArrayList<>(10);
        Map<Long, Long> fid2ModelMap = Maps.newHashMapWithExpectedSize(16);
        try (DataSet queryDataSet = DB.queryDataSet("queryBCMAdjBizType", BCMConstant.DBROUTE, masterSql)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                // Master ids are kept as strings to build the IN list for the entry query, and in
                // a map to the model so each entry can be tagged.
                masterFidList.add(next.getString("fid"));
                fid2ModelMap.put(next.getLong("fid"), next.getLong("fmodelid"));
            }
        }
        if (masterFidList.isEmpty()) {
            return dataList;
        }
        String childrenSql = "select fid,fentryid,fisshow,fbusinesstypevalue,fpresetname,fshowname from t_bcm_adjbiztypecfgentry where fid in (" + String.join(",", masterFidList) + ");";
        try (DataSet queryChiledrenDataSet = DB.queryDataSet("queryBCMAdjBizTypeChildren", BCMConstant.DBROUTE, childrenSql)) {
            while (queryChiledrenDataSet != null && queryChiledrenDataSet.hasNext()) {
                Row next = queryChiledrenDataSet.next();
                Map<String, Object> rowData = Maps.newHashMapWithExpectedSize(16);
                rowData.put("id", next.getLong("fid"));
                // Tagging by master id lets callers group entries by model, although the entry
                // query reads no model column.
                rowData.put("model", fid2ModelMap.get(next.getLong("fid")));
                rowData.put("entryid", next.getLong("fentryid"));
                rowData.put("isshow", next.getBoolean("fisshow"));
                rowData.put("businesstypevalue", next.getString("fbusinesstypevalue"));
                rowData.put("showname", next.getString("fshowname"));
                dataList.add(rowData);
            }
        }
        return dataList;
    }

    /**
     * 将config与是否忽略无维度报表合并写入参数
     *
     * @param modelIds 模型id
     */
    public void upgradeCM024(List<Long> modelIds) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM024");
        batchUpdateEntry(dataList, "CM024", data -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("params", data.get("config"));
            // Combines the config text, stored as params, with the boolean
            // ignoredimensionlesreport column of the same row.
            jsonObject.put("ignoredimensionlesreport", data.get("ignoredimensionlesreport"));
            return new ConfigVO(LongUtil.toLong(data.get("model")), jsonObject.toJSONString(), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
        });
    }

    /**
     * 升级数量限制config_num，json为空时默认为1000
     *
     * @param modelIds 模型id
     */
    public void upgradeCM047(List<Long> modelIds) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM047");
        batchUpdateEntry(dataList, "CM047", data -> {
            JSONObject jsonObject = new JSONObject();
            if (StringUtils.isNotEmpty((String) data.get("json"))) {
                JSONObject json = JSONObjectUtil.parseObjectOrder((String) data.get("json"));
                // getIntValue gives 0 when fjson parses but has no config_num, so only an empty
                // fjson yields 1000.
                jsonObject.put("config_num", json.getIntValue("config_num"));
            } else {
                jsonObject.put("config_num", 1000);
            }
            return new ConfigVO(LongUtil.toLong(data.get("model")), jsonObject.toJSONString(), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
        });
    }


    /**
     * 优先取linkcreatetype，为空时取config
     *
     * @param modelIds 模型id
     */
    public void upgradeCM032(List<Long> modelIds) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM032");
        batchUpdateEntry(dataList, "CM032", data -> {
            String value = (String) data.get("linkcreatetype");
            if (StringUtils.isEmpty(value)) {
                value = (String) data.get("config");
            }
            // A value still empty after both lookups is written as a single space, so this
            // converter never passes an empty or null fparams.
            return new ConfigVO(LongUtil.toLong(data.get("model")), StringUtils.isNotEmpty(value) ? value : " ", LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
        });
    }

    /**
     * 调整类型-浮动色回写
     *
     * @param modelIds 模型id
     */
    private void upgradeCM041(List<Long> modelIds) {
        // Float-colour rows supply the colour per adjustment type, and configsetting supplies
        // config plus the modifier and time. The preset default JSON is the starting object.
        List<Map<String, Object>> list = queryConfigBCMFloatColor(modelIds, "CM041");
        List<Map<String, Object>> configDataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM041");
        Map<Long, Map<String, Object>> modifyInfoMap = Maps.newHashMapWithExpectedSize(16);
        for (Map<String, Object> rowData : configDataList) {
            modifyInfoMap.putIfAbsent(LongUtil.toLong(rowData.get("model")), rowData);
        }


        Map<Long, List<Map<String, Object>>> groupByModelMap = list.stream().collect(Collectors.groupingBy(r -> (Long) r.get("model")));
        Map<String, String> epbsParamMap = getEPMPresetParam(Lists.newArrayList("CM041"));
        String defaultCm041 = epbsParamMap.get("CM041");


        List<Map<String, Object>> dataList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : groupByModelMap.entrySet()) {
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
            Long modelId = entry.getKey();
            Map<String, Object> modifyInfo = modifyInfoMap.get(modelId);
            if (modifyInfo != null && modifyInfo.get("modifier") != null && modifyInfo.get("modifytime") != null && !entry.getValue().isEmpty()) {
                data.put("model", modelId);
                data.put("modifier", modifyInfo.get("modifier"));
                data.put("modifytime", modifyInfo.get("modifytime"));
                // Each model parses the default afresh, so changes for one model do not carry into
                // the next. config is then set from the newest configsetting row.
                JSONObject jsonObject = JSON.parseObject(defaultCm041);
                jsonObject.put("config", modifyInfo.get("config"));
                for (Map<String, Object> objectMap : entry.getValue()) {
                    // Keys are color followed by the ictype text, so ictype "2" gives color2,
                    // overwriting any value the default held for that key.
                    jsonObject.put("color" + objectMap.get("ictype"), objectMap.get("color"));
                }
                data.put("param", jsonObject.toJSONString());
            }
            dataList.add(data);
        }
        batchUpdateEntry(dataList, "CM041", data -> new ConfigVO(LongUtil.toLong(data.get("model")), (String) data.get("param"), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime")));
    }

    /**
     * Same two-step lookup as queryConfigFromAdjBizType, but the entries come from
     * t_bcm_floatcolor and carry ictype, colour and the enable flag; number selects the master
     * rows.
     */
    private List<Map<String, Object>> queryConfigBCMFloatColor(List<Long> modelIds, String number) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        if (modelIds.isEmpty()) {
            return dataList;
        }
        List<String> idStrList = modelIds.stream().map(x -> x + "").collect(Collectors.toList());
        String masterSql = "select fid,fmodelid,fnumber from t_bcm_adjbiztypecfg where fmodelid in (" + String.join(",", idStrList) + ") and fnumber = '" + number + "';";
        List<String> masterFidList = new ArrayList<>(10);
        Map<Long, Long> fid2ModelMap = Maps.newHashMapWithExpectedSize(16);
        try (DataSet queryDataSet = DB.queryDataSet("queryBCMAdjBizTypeForColor", BCMConstant.DBROUTE, masterSql)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                masterFidList.add(next.getString("fid"));
                fid2ModelMap.put(next.getLong("fid"), next.getLong("fmodelid"));
            }
        }
        if (masterFidList.isEmpty()) {
            return dataList;
        }
        String childrenSql = "select fid,fentryid,fisenable,fictype,fcolor from t_bcm_floatcolor where fid in (" + String.join(",", masterFidList) + ");";
        try (DataSet queryChiledrenDataSet = DB.queryDataSet("queryBCMFloatColor", BCMConstant.DBROUTE, childrenSql)) {
            while (queryChiledrenDataSet != null && queryChiledrenDataSet.hasNext()) {
                Row next = queryChiledrenDataSet.next();
                Map<String, Object> rowData = Maps.newHashMapWithExpectedSize(16);
                rowData.put("id", next.getLong("fid"));
                rowData.put("model", fid2ModelMap.get(next.getLong("fid")));
                rowData.put("entryid", next.getLong("fentryid"));
                rowData.put("isenable", next.getBoolean("fisenable"));
                rowData.put("ictype", next.getString("fictype"));
                rowData.put("color", next.getString("fcolor"));
                dataList.add(rowData);
            }
        }
        return dataList;
    }

    /**
     * 回写例外场景
     *
     * @param modelIds 模型id
     */
    private void upgradeCM034(List<Long> modelIds) {
        // Scenario ids are keyed by configsetting row id rather than by model, so each
        // configsetting row is matched to its own scenarios.
        Map<Long, Set<Long>> sceneIdMap = getCM034SceneIdSet(modelIds);
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM034");
        batchUpdateEntry(dataList, "CM034", data -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", data.get("config"));
            // A row with no scenarios puts null, which fastjson's default toJSONString leaves out,
            // so only config remains.
            jsonObject.put("scenario", sceneIdMap.get(LongUtil.toLong(data.get("id"))));
            return new ConfigVO(LongUtil.toLong(data.get("model")), jsonObject.toJSONString(), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
        });
    }

    /**
     * Reads the CM034 configsetting rows a second time to get their ids, then collects the
     * fbasedataid values of t_bcm_exceptionscenario per fid; repeated ids collapse in the set.
     */
    private Map<Long, Set<Long>> getCM034SceneIdSet(List<Long> modelIds) {
        Map<Long, Set<Long>> sceneIdMap = Maps.newHashMapWithExpectedSize(16);
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM034");
        Set<String> masterIdSet = dataList.stream().map(r -> String.valueOf(r.get("id"))).collect(Collectors.toSet());
        if (masterIdSet.isEmpty()) {
            return sceneIdMap;
        }
        String masterSql = "select fid,fpkid,fbasedataid from t_bcm_exceptionscenario where fid in (" + String.join(",", masterIdSet) + ");";

        try (DataSet queryDataSet = DB.queryDataSet("queryBCMExceptScene", BCMConstant.DBROUTE, masterSql)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                // getOrDefault followed by put creates the set on a fid's first row and reuses it
                // for later rows.
                Set<Long> sceneIdSet = sceneIdMap.getOrDefault(next.getLong("fid"), new HashSet<>(16));
                sceneIdSet.add(next.getLong("fbasedataid"));
                sceneIdMap.put(next.getLong("fid"), sceneIdSet);
            }
        }
        return sceneIdMap;
    }

    /**
     * 回写参数的config、json及配置参数分录
     *
     * @param modelIds     模型id
     * @param configNumber 参数编码
     */
    private void upgradeCM021(List<Long> modelIds, String configNumber) {
        // Used for several numbers with the same shape: the config text, an entryentity list from
        // t_bcm_configparam, and the stored fjson merged on top.
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, configNumber);
        Map<Long, List<Map<String, Object>>> paramMap = getConfigParamMap(modelIds, configNumber);
        batchUpdateEntry(dataList, configNumber, data -> {
            // Entries are keyed by configsetting id; a row without entries gets an empty list.
            List<Map<String, Object>> list = paramMap.getOrDefault(LongUtil.toLong(data.get("id")), new ArrayList<>(10));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", data.get("config"));
            jsonObject.put("entryentity", list);
            if (StringUtils.isNotEmpty((String) data.get("json"))) {
                JSONObject storedJson = JSON.parseObject((String) data.get("json"));
                // putAll runs last, so keys in fjson, including config or entryentity, replace the
                // values set above. Example: fjson {"a":1} gives {config, entryentity, a:1}.
                jsonObject.putAll(storedJson);
            }
            return new ConfigVO(LongUtil.toLong(data.get("model")), jsonObject.toJSONString(), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifytime"));
        });
    }

    /**
     * Reads the configsetting rows for the number again to collect their ids, then groups
     * t_bcm_configparam rows by fid into maps with entity, basedatatype and rangevalue.
     */
    private Map<Long, List<Map<String, Object>>> getConfigParamMap(List<Long> modelIds, String configNumber) {
        Map<Long, List<Map<String, Object>>> paramMap = Maps.newHashMapWithExpectedSize(16);
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, configNumber);
        Set<String> masterIdSet = dataList.stream().map(r -> String.valueOf(r.get("id"))).collect(Collectors.toSet());
        if (masterIdSet.isEmpty()) {
            return paramMap;
        }
        String masterSql = "select fid,fentryid,fbasetype,fmemberid,frangevalue from t_bcm_configparam where fid in (" + String.join(",", masterIdSet) + ");";
        try (DataSet queryDataSet = DB.queryDataSet("queryConfigParam", BCMConstant.DBROUTE, masterSql)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                List<Map<String, Object>> paramList = paramMap.getOrDefault(next.getLong("fid"), new ArrayList<>(10));
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
                param.put("entity", next.getLong("fmemberid"));
                param.put("basedatatype", next.getString("fbasetype"));
                param.put("rangevalue", next.getInteger("frangevalue"));
                paramList.add(param);
                paramMap.put(next.getLong("fid"), paramList);
            }
        }
        return paramMap;
    }

    /**
     * 保存其他参数表，已配置的数据，预制不支持拓展的参数
     *
     * @param modelIds 模型id
     */
    public void upgradeExtendParam(List<Long> modelIds) {
        // Moves configsetting rows whose fisenable is '0' and whose number is not in the catalogue
        // into newly generated parameter settings.
        List<String> numbers = presetNumbers();
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        if (modelIds.isEmpty() || numbers.isEmpty()) {
            return;
        }
        List<String> idStrList = modelIds.stream().map(x -> x + "").collect(Collectors.toList());
        // Newest first, so presetAndUpgrade keeps the newest row per model and number.
        String sqlConfigSetting = "select fid,fmodelid,fnumber,fname,fconfig,fjson,fdescriptioin,fmodifierid,fmodifytime from t_bcm_configsetting where fisenable = '0' and fmodelid in (" + String.join(",", idStrList) + ") and fnumber not in ('" + String.join("','", numbers) + "') order by fmodifytime desc";
        try (DataSet queryDataSet = DB.queryDataSet("queryOtherConfigSetting", BCMConstant.DBROUTE, sqlConfigSetting)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Map<String, Object> rowData = Maps.newHashMapWithExpectedSize(16);
                rowData.put("id", next.getLong("fid"));
                rowData.put("model", next.getLong("fmodelid"));
                rowData.put("number", next.getString("fnumber"));
                rowData.put("name", next.getString("fname"));
                rowData.put("config", next.getString("fconfig"));
                rowData.put("json", next.getString("fjson"));
                rowData.put("modifier", next.getLong("fmodifierid"));
                rowData.put("modifytime", next.getDate("fmodifytime"));
                rowData.put("description", next.getString("fdescriptioin"));
                dataList.add(rowData);
            }
        }
        // Trims each number before the catalogue check, so a row numbered " CM005 " is also
        // excluded here.
        List<Map<String, Object>> newDys = dataList.stream().filter(row -> !numbers.contains(row.get("number").toString().trim())).collect(Collectors.toList());
        // An empty map is passed, so every number gets a newly generated parameter setting object.
        presetAndUpgrade(new HashMap<>(16), newDys);
    }

    /**
     * Builds one parameter-setting object per number with one entry per model and saves them all.
     * It then sets each saved entry row's modifier and modify time from its source row.
     */
    private void presetAndUpgrade(Map<String, DynamicObject> modelMaps, List<Map<String, Object>> dys) {
        //map: model|number->config,modifier,modifytime
        Map<String, ConfigVO> map = new HashMap<>(16);
        for (Map<String, Object> dy : dys) {
            String number = (String) dy.get("number");
            // Rows arrive newest first, so only the newest row per model and number is used and
            // later ones are skipped.
            if (map.containsKey(dy.get("model") + "|" + number)) {
                continue;
            }
            map.put(dy.get("model") + "|" + dy.get("number"), new ConfigVO(LongUtil.toLong(dy.get("model")), (String) dy.get("config"), (Long) dy.get("modifier"), (Date) dy.get("modifytime")));
            // The first row seen for a number decides whether it is isolated: a model-0 row makes
            // the setting global and non-isolated, any other model makes it isolated.
            boolean isGlobal = LongUtil.toLong(dy.get("model")) == 0;
            DynamicObjectCollection entryEntity = modelMaps.computeIfAbsent(number, k -> {
                ParamSettingModel ps = new ParamSettingModel();
                ps.setSys(false);
                ps.setNumber(number);
                ps.setName(new LocaleString((String) dy.get("name")));
                String desc = (String) dy.get("description");
                ps.setDesc(desc == null ? new LocaleString("-") : new LocaleString(desc));
                ps.setIsolate(!isGlobal);
                ps.setShow(true);
                // Every generated setting is placed under the fixed tree nodes held in treeIds.
                ps.setNodes(treeIds);
                // Generated settings are user-defined text parameters on the common form, with one
                // text control and empty default params.
                ps.setType(PsDataTypeEnum.TEXT);
                ps.setFormType(PsFormTypeEnum.COMMON.getIndex());
                ParamSetFormModel form = new ParamSetFormModel();
                ParamSetControl control = new ParamSetControl();
                control.setType(PsControlTypeEnum.TEXT.getIndex());
                form.setControls(Collections.singletonList(control));
                ps.setFormWithFormModel(form);
                ps.setParams("");
                return ps.genDynamicObject();
            }).getDynamicObjectCollection("entryentity");
            DynamicObject detail;
            if (isGlobal && LongUtil.toLong(dy.get("model")) != 0) {
                continue;
            }
            // A global row reuses the first existing entry when there is one, otherwise it adds a
            // new entry; model rows always add an entry.
            detail = (isGlobal && CollectionUtils.isNotEmpty(entryEntity)) ? entryEntity.get(0) : entryEntity.addNew();
            detail.set("model", dy.get("model"));
            detail.set("params", dy.get("config"));
        }
        // The update below reads entry ids from the objects that save returns.
        DynamicObject[] saved = SaveServiceHelper.save(modelMaps.values().toArray(new DynamicObject[0]));
        List<Object[]> sqlParams = new ArrayList<>();
        for (DynamicObject dy : saved) {
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                // Looked up with the same model|number key used to fill the map; entries without a
                // source row are left unchanged.
                ConfigVO configVO = map.get(dynamicObject.getLong("model") + "|" + dy.getString("number"));
                if (configVO != null) {
                    // Order matches the update: fmodifierid, fmodifytime, then the entry id.
                    Object[] sqlParam = new Object[]{configVO.getFmodifierid(), configVO.getFmodifytime(), dynamicObject.getLong("id")};
                    sqlParams.add(sqlParam);
                }
            }
        }
        String updateModifierAndModifyTimeSql = "update t_epbs_param_set set fmodifierid=?, fmodifytime=? where fentryid=?";
        executeSql(DBRoute.of(CloudTypeEnum.EPM.name()), updateModifierAndModifyTimeSql, sqlParams);
    }

    /**
     * 升级t_bcm_logsetting中的审计日志数据到epbs_param_set中
     *
     * @param modelIds 模型id
     */
    public void upgradeAuditLog(List<Long> modelIds) {
        String configNumber = "EPM001";
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        if (modelIds.isEmpty()) {
            return;
        }
        List<String> idStrList = modelIds.stream().map(x -> x + "").collect(Collectors.toList());
        // Source rows come from t_bcm_logsetting with no ordering, so if a model has several rows,
        // batchUpdateEntry keeps whichever one is read first.
        String sqlConfigSetting = "select fid,fmodelid,fisopenauditlog,fmodifierid,fmodifydate from t_bcm_logsetting where fmodelid in (" + String.join(",", idStrList) + ");";
        try (DataSet queryDataSet = DB.queryDataSet("queryAuditLog", BCMConstant.DBROUTE, sqlConfigSetting)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Map<String, Object> rowData = Maps.newHashMapWithExpectedSize(16);
                rowData.put("id", next.getLong("fid"));
                rowData.put("model", next.getLong("fmodelid"));
                rowData.put("isopenauditlog", next.getBoolean("fisopenauditlog"));
                rowData.put("modifier", next.getLong("fmodifierid"));
                rowData.put("modifydate", next.getDate("fmodifydate"));
                dataList.add(rowData);
            }
        }
        batchUpdateEntry(dataList, configNumber, data -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("opendatalog", data.get("isopenauditlog"));
            // Stored as {"opendatalog": flag}, with the time taken from fmodifydate instead of
            // fmodifytime.
            return new ConfigVO(LongUtil.toLong(data.get("model")), jsonObject.toJSONString(), LongUtil.toLong(data.get("modifier")), (Date) data.get("modifydate"));
        });
    }


    public void upgradeCM052(List<Long> modelIds) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM052");
        // Copies config_num from fjson: -1 when fjson is empty, 0 when fjson lacks the key. The
        // modifier is cast, so it must be a Long or null.
        batchUpdateEntry(dataList, "CM052", data -> {
            String jsonStr = (String) data.get("json");
            JSONObject jsonObject = new JSONObject();
            if (StringUtils.isNotEmpty(jsonStr)) {
                JSONObject json = JSONObjectUtil.parseObjectOrder(jsonStr);
                jsonObject.put("config_num", json.getIntValue("config_num"));
            } else {
                jsonObject.put("config_num", -1);
            }
            return new ConfigVO(LongUtil.toLong(data.get("model")), JSONUtils.toString(jsonObject), (Long) data.get("modifier"), (Date) data.get("modifytime"));
        });
    }

    public void upgradeCM053(List<Long> modelIds, String number) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, number);
        // Shared by CM044, CM053 and CM056. config becomes a boolean, and fjson, when present,
        // must parse as a JSON array, which is stored as entryentity.
        batchUpdateEntry(dataList, number, data -> {
            String jsonStr = (String) data.get("json");
            JSONObject json = new JSONObject();
            json.put("config", checkIsBoolean((String) data.get("config")));
            if (StringUtils.isNotEmpty(jsonStr)) {
                json.put("entryentity", JSONArray.parseArray(jsonStr));
            }
            return new ConfigVO(LongUtil.toLong(data.get("model")), JSONUtils.toString(json), (Long) data.get("modifier"), (Date) data.get("modifytime"));
        });
    }


    public void upgradeCM030(List<Long> modelIds) {
        List<Map<String, Object>> dataList = getJsonAndConfigModifyTimeDesc(modelIds, "CM030");
        batchUpdateEntry(dataList, "CM030", data -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", checkIsBoolean((String) data.get("config")));
            // ismerge is "0" only when fjson is exactly the string "0"; null, empty or any other
            // text gives "1".
            jsonObject.put("ismerge", "0".equals(data.get("json")) ? "0" : "1");
            return new ConfigVO(LongUtil.toLong(data.get("model")), JSONUtils.toString(jsonObject), (Long) data.get("modifier"), (Date) data.get("modifytime"));
        });
    }

    /**
     * Holds one converted value ready for t_epbs_param_set: the model id (0 for global), the
     * fparams text, and the modifier and time to stamp on the row.
     */
    static class ConfigVO {
        public ConfigVO(Long fmodelid, String fconfig, Long fmodifierid, Date fmodifytime) {
            this.fconfig = fconfig;
            this.fmodelid = fmodelid;
            this.fmodifytime = fmodifytime;
            this.fmodifierid = fmodifierid;
        }

        private String fconfig;
        private Long fmodelid;
        private Date fmodifytime;
        private Long fmodifierid;

        public String getFconfig() {
            return fconfig;
        }

        public Long getFmodelid() {
            return fmodelid;
        }

        public Date getFmodifytime() {
            return fmodifytime;
        }

        public Long getFmodifierid() {
            return fmodifierid;
        }
    }

    /**
     * One catalogue row: the target fid used in every write, the form type, the data type index
     * read by isSingleValueParam, and the isolate and system flags. The isolate flag decides which
     * model ids a parameter accepts.
     */
    static class PresetParamVO {
        private long id;
        private int formType;
        private int type;
        private boolean isolate;
        private boolean sys;

        public PresetParamVO(long id, int formType, int type, boolean isolate, boolean sys) {
            this.id = id;
            this.formType = formType;
            this.type = type;
            this.isolate = isolate;
            this.sys = sys;
        }

        public long getId() {
            return id;
        }

        public int getFormType() {
            return formType;
        }

        public int getType() {
            return type;
        }

        public boolean isIsolate() {
            return isolate;
        }

        public boolean isSys() {
            return sys;
        }
    }

}
