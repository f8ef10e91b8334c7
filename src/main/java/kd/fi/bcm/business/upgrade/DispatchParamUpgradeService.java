/*
 * Migrates the old dispatch parameters of scheduled operations into a serialized sub-page
 * configuration stored in t_bcm_dspparamentity_s, working through one model at a time. For each
 * model, doUpdate collects the operation and parameter id of every schedule entry and loads any
 * configuration already stored for those ids. It then reads the old parameter columns for each
 * operation through SELECT_FIELDS_MAP. queryMultiData gathers the child template rows that some
 * operations need, and getParams turns each old row into a {config, fid} pair. Ids with no stored
 * row are inserted, ids with a blank stored config are updated, and ids whose stored config is
 * non-blank are left unchanged.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;

public class DispatchParamUpgradeService extends BcmUpgradeService {
    /**
     * Used only by getParams, to record multi-select values whose JSON cannot be parsed; the row
     * is still migrated after logging.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DispatchParamUpgradeService.class);
    /**
     * Lists the columns to read from t_bcm_dspparamentity for each operation value. doUpdate skips
     * any operation with no entry here, and getParams reads exactly these columns, so a new
     * operation needs both a key here and a matching branch there. Every list includes fid, which
     * keys the row in all later steps.
     */
    private static final Map<String, String> SELECT_FIELDS_MAP;
    static {
        SELECT_FIELDS_MAP = new HashMap<>(16);
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.SHAREHOLDINGCALC.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmergeentity,fcaltype,fcalrange,fstaticstockable,fdynamicstockable ");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.COPYINVEST.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmergeentity,fsrcscenarioid,fyearoffset,fperiodoffset,feffectiverange,fmergeset ");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.MERGE.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmergeentity,fmergeradiogroup,fecradiogroup,fpcradiogroup,fchkradiogroup,frightoffsetgroup ");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.PERIODMANAGE.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmulentity,foptype ");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.CONTINUE_ENTRY.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmulentity");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.CALCULATE.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmulentity,fmulprocess");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.MERGEFLOW.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmulentity,fmergeflowstatus,fcomfortablecurrency");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.MERGETASK.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmulentity");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.FOMULAR.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmulentity,fisexecuteorder,fisreexecute");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmergeentity,feffectiverange,fmergeset");
        SELECT_FIELDS_MAP.put(DispatchTypeEnum.BEGIN_YEAR_CARRY.getValue(), " fid,fperiodid,fyearid,fscenarioid,fmulentity");
    }
    @Override
    public Map<String, Object> upgrade() {
        // Collects the p1 values into a set, so duplicates collapse and each value is passed to
        // doUpdate once per run.
        Set<Long> modelSet = getCmAndRptModel().stream().map(model -> model.p1).collect(Collectors.toSet());
        for(Long modelId : modelSet) {
            // An exception thrown from doUpdate ends the loop, and success() is then not returned.
            doUpdate(modelId);
        }

        return success();
    }
    /**
     * Migrates the parameters of one model. The update and insert lists are shared by all
     * operations. They are flushed whenever they reach 1000 rows and once more at the end, so rows
     * from different operations can be written in one batch.
     */
    public void doUpdate(Long modelId){
        // HashMultimap keeps each (operation, param id) pair only once, so a parameter referenced
        // by several schedule entries of the same operation is converted once.
        Multimap<String,Long> operationMap=HashMultimap.create();
        try (DataSet intelScheduleEntrys = DB.queryDataSet("dispatchParamUpgradeService.intelScheduleEntry", BCMConstant.DBROUTE,
                "select fid,fexecparamid,fexecoperation from T_BCM_IntelScheduleEntry where fid " +
                        "in ( select fid from T_BCM_IntelSchedule where fmodelid = ? ) ",
                new Object[]{modelId})) {
            // The subquery limits the entries to schedules whose fmodelid equals the given model.
            intelScheduleEntrys.forEach(row -> operationMap.put(row.getString("fexecoperation"),row.getLong("fexecparamid")));
        }
        // With no entries there is nothing to migrate, and returning here means the IN lists built
        // below always have at least one id.
        if(operationMap.isEmpty()){
            return;
        }
        // Maps each param id that already has a row in t_bcm_dspparamentity_s to its current
        // config, which may be null. A missing key means the row must be inserted rather than
        // updated.
        Map<Long,String> exitsSubConfigMap=new HashMap<>(16);
        String querySubConfig = "select fid,fsubpageconfig from t_bcm_dspparamentity_s where fid in (%s)";
        try (DataSet configs = DB.queryDataSet("dispatchParamUpgradeService.dspparamentity_s", BCMConstant.DBROUTE,
                String.format(querySubConfig, String.join(",", operationMap.values().stream().map(Object::toString).toArray(String[]::new))))) {
            configs.forEach(r -> exitsSubConfigMap.put(r.getLong("fid"), r.getString("fsubpageconfig")));
        }

        // Both lists hold {config, fid} arrays, which matches the parameter order of insertSql and
        // of upSql alike.
        List<Object[]> updateList = new ArrayList<>(16);
        List<Object[]> insertList = new ArrayList<>(16);
        String insertSql = "insert into t_bcm_dspparamentity_s (fsubpageconfig,fid) values (?,?)";
        String upSql = "update t_bcm_dspparamentity_s set fsubpageconfig = ? where fid = ?";

        // Template links are loaded once for all param ids of the model, not once per operation.
        Map<String, Map<Long, Collection<Long>>> entryMap = queryMultiData(new ArrayList<>(operationMap.values()));
        // asMap groups the ids by operation, so each operation needs only one query on
        // t_bcm_dspparamentity, using its own column list.
        operationMap.asMap().forEach((operation,paramIds)->{

            String fields = SELECT_FIELDS_MAP.get(operation);
            if(fields==null){
                return ;
            }

            try(DataSet paramEntities = DB.queryDataSet("dispatchParamUpgradeService.dspparamentity",BCMConstant.DBROUTE,
                    String.format("select %s from t_bcm_dspparamentity where fid in (%s) ",
                    fields,String.join(",",paramIds.stream().map(Object::toString).toArray(String[]::new))))) {
                paramEntities.forEach(row->{
                    Long paramId=row.getLong("fid");
                    // Each row falls into one of three cases. A stored row with a null or
                    // whitespace-only config is updated, a stored row with any other text is left
                    // as it is, and an id with no stored row is inserted.
                    if(exitsSubConfigMap.containsKey(paramId)){
                        if(exitsSubConfigMap.get(paramId)==null||exitsSubConfigMap.get(paramId).trim().isEmpty()){
                            // getParams returns null only for an operation without a branch; such
                            // rows add nothing to the list but still reach the size check below.
                            Object[] params = getParams(row, operation, entryMap);
                            if (params!=null) {
                                updateList.add(params);
                            }
                            // Rows are added one at a time, so the size equals 1000 exactly when a
                            // batch is full. Clearing the list lets it collect the next batch.
                            if(updateList.size()==1000){
                                DB.executeBatch(BCMConstant.DBROUTE,upSql,updateList);
                                updateList.clear();
                            }
                        }
                    }else {
                        Object[] params = getParams(row, operation, entryMap);
                        if (null!=params) {
                            insertList.add(params);
                        }
                        if(insertList.size()==1000){
                            DB.executeBatch(BCMConstant.DBROUTE,insertSql,insertList);
                            insertList.clear();
                        }
                    }
                });
            }
        });
        // Writes the rows left over after the last full batch of 1000. The update and insert lists
        // are flushed independently of each other.
        if(!updateList.isEmpty()){
            DB.executeBatch(BCMConstant.DBROUTE,upSql,updateList);
            updateList.clear();
        }
        if(!insertList.isEmpty()){
            DB.executeBatch(BCMConstant.DBROUTE,insertSql,insertList);
            insertList.clear();
        }

    }

    /**
     * Returns three maps from param id to linked base-data ids. They are stored under the FOMULAR
     * value, under the CREATE_AUTO_ADJUST value plus "_commonPapers", and under the same value
     * plus "_investPapers". getParams reads the map that matches its operation, and an id with no
     * child rows has no key in it.
     */
    private  Map<String,Map<Long,Collection<Long>>> queryMultiData(List<Long> dspParamIds) {
        Map<String,Map<Long,Collection<Long>>> map = new HashMap<>(16);
        // distinct removes ids that are repeated across operations before the three IN lists are
        // built.
        String[] suIds = dspParamIds.stream().map(Object::toString).distinct().toArray(String[]::new);

        String sql = String.format("select fid,fbasedataid from t_bcm_dspparamentry where fid in (%s)", String.join(",", suIds));
        try (DataSet templateEntry = DB.queryDataSet("dispatchParamUpgradeService.template", BCMConstant.DBROUTE, sql)) {
            Map<Long,Collection<Long>> templateMap=new HashMap<>(16);
            for(Row row : templateEntry){
                // The ArrayList keeps duplicate base-data ids and row order, and that order
                // becomes the order of the comma-joined template string in the FOMULAR branch.
                templateMap.computeIfAbsent(row.getLong("fid"), k -> new ArrayList<>()).add(row.getLong("fbasedataid"));
            }
            map.put(DispatchTypeEnum.FOMULAR.getValue(),templateMap);
        }
        String commonPaperSql = String.format("select fid,fbasedataid from t_bcm_dsppapertemplate where fid in (%s) ", String.join(",", suIds));
        try(DataSet commonPapers=DB.queryDataSet("t_bcm_dsppapertemplate",BCMConstant.DBROUTE,commonPaperSql)){
            // Unlike the formula map, HashMultimap drops duplicate (fid, basedata) pairs.
            // getParams copies each collection into a HashSet in any case.
            Multimap<Long,Long> pertemplateMap=HashMultimap.create();
            commonPapers.forEachRemaining(commonPaper->pertemplateMap.put(commonPaper.getLong("fid"),commonPaper.getLong("fbasedataid")));
            map.put(DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue()+"_commonPapers",pertemplateMap.asMap());
        }
        String investPaperSql = String.format("select fid,fbasedataid from t_bcm_dspinvelimtemplate where fid in (%s) ", String.join(",", suIds));
        try(DataSet investPapers=DB.queryDataSet("t_bcm_dspinvelimtemplate",BCMConstant.DBROUTE,investPaperSql)){
            Multimap<Long,Long> invpertemplateMap=HashMultimap.create();
            investPapers.forEachRemaining(investPaper->invpertemplateMap.put(investPaper.getLong("fid"),investPaper.getLong("fbasedataid")));
            map.put(DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue()+"_investPapers",invpertemplateMap.asMap());
        }
        return map;
    }

    /**
     *
     * @param param 旧参数
     * @param operation 调度操作
     * @return  更新的参数、旧参数id
     */
    private Object[] getParams(Row param, String operation,Map<String,Map<Long,Collection<Long>>> entryMap ) {
        if(DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(operation)){
            // 持股关系计算
            Map<String, String> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            data.put("mergeentity", param.getString("fmergeentity"));
            // Only the string "1" maps to "true"; "0", null or any other value becomes "false".
            // For example, fstaticstockable "1" and fdynamicstockable "0" give staticstock "true"
            // and dynamicstock "false".
            data.put("staticstock", "1".equals(param.getString("fstaticstockable"))? Boolean.TRUE.toString(): Boolean.FALSE.toString());
            data.put("dynamicstock", "1".equals(param.getString("fdynamicstockable"))? Boolean.TRUE.toString():Boolean.FALSE.toString());
            data.put("caltype",  param.getString("fcaltype"));
            data.put("calrange", param.getString("fcalrange"));
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s,param.getLong("fid")};
        }
        if(DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue().equals(operation)){
            //自动生成预制模板调整
            Map<String, String> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            // Here fmergeentity is stored under the key "entity", whereas the SHAREHOLDINGCALC,
            // COPYINVEST and MERGE branches store it under "mergeentity".
            data.put("entity", param.getString("fmergeentity"));
            data.put("effectiverange",param.getString("feffectiverange"));
            data.put("mergeset",param.getString("fmergeset"));
            Map<Long, Collection<Long>> _commonPapers = entryMap.get(DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue()+"_commonPapers");
            // A template set is added only when the row has linked ids, so with none the key is
            // absent rather than empty. The set is Base64-serialized and embedded as a string
            // value inside the JSON.
            if(_commonPapers!=null&&!_commonPapers.isEmpty()){
                Collection<Long> curTemplates = _commonPapers.get(param.getLong("fid"));
                if(CollectionUtils.isNotEmpty(curTemplates)){
                    data.put("commonpapers", SerializationUtils.serializeToBase64(new HashSet<>(curTemplates)));
                }
            }
            Map<Long, Collection<Long>> _investPapers = entryMap.get(DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue()+"_investPapers");
            if(_investPapers!=null&&!_investPapers.isEmpty()){
                Collection<Long> curTemplates = _investPapers.get(param.getLong("fid"));
                if(CollectionUtils.isNotEmpty(curTemplates)){
                    data.put("investedtemplates", SerializationUtils.serializeToBase64(new HashSet<>(curTemplates)));
                }
            }
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s,param.getLong("fid")};
        }
        if(DispatchTypeEnum.COPYINVEST.getValue().equals(operation)){
            // 投资穿透
            Map<String, String> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            data.put("mergeentity", param.getString("fmergeentity"));
            data.put("srcscenario", param.getString("fsrcscenarioid"));
            data.put("yearoffset", param.getString("fyearoffset"));
            data.put("periodoffset", param.getString("fperiodoffset"));
            data.put("effectiverange",param.getString("feffectiverange"));
            data.put("mergeset",param.getString("fmergeset"));
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s,param.getLong("fid")};
        }
        if(DispatchTypeEnum.MERGE.getValue().equals(operation)){
            // 合并
            Map<String, String> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            data.put("mergeentity", param.getString("fmergeentity"));
            data.put("mergeradiogroup", param.getString("fmergeradiogroup"));
            data.put("ecradiogroup",param.getString("fecradiogroup"));
            data.put("pcradiogroup",param.getString("fpcradiogroup"));
            data.put("chkradiogroup",param.getString("fchkradiogroup"));
            data.put("rightoffsetgroup",param.getString("frightoffsetgroup"));
            // These two keys are not read from the row; every migrated merge parameter gets "1"
            // for both.
            data.put("commonpapergroup","1");
            data.put("intrgroup","1");
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s,param.getLong("fid")};
        }
        if(DispatchTypeEnum.PERIODMANAGE.getValue().equals(operation)){
            // 期间管理
            Map<String, Object> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            List<Map<String,String>> mulentity = new ArrayList<>(1);
            // fmulentity holds a JSON list. If it cannot be parsed, the error is logged and
            // "entity" keeps the empty list, so the row is still written.
            try {
                mulentity = SerializationUtils.fromJsonString(param.getString("fmulentity"), List.class);
            } catch (Exception e) {
                log.error("智能调度更新期间管理旧参数，多选组织数据有问题，该条数据的组织更新为空，fid=" + param.getLong("fid") + ", mulentity=" + param.getString("fmulentity"), e);
            }
            data.put("entity", mulentity);
            data.put("optype", param.getString("foptype"));
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s,param.getLong("fid")};
        }
        if(DispatchTypeEnum.CONTINUE_ENTRY.getValue().equals(operation)) {
            // 继续录入
            Map<String, Object> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            // The multi-select column is copied as its raw string without JSON parsing. The whole
            // map is then serialized with serializeToBase64 instead of toJsonString, so this
            // config is a Base64 value, not JSON.
            data.put("entity", param.getString("fmulentity"));
            String s = SerializationUtils.serializeToBase64(data);
            return new Object[]{s, param.getLong("fid")};
        }
        if(DispatchTypeEnum.CALCULATE.getValue().equals(operation)) {
            // 计算
            Map<String, Object> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            List<Map<String,String>> mulEntity = new ArrayList<>(1);
            try {
                mulEntity = SerializationUtils.fromJsonString(param.getString("fmulentity"), List.class);
            } catch (Exception e) {
                log.error(DispatchTypeEnum.CALCULATE.getName() + " : fid=" + param.getLong("fid") + ", mulentity=" + param.getString("fmulentity"), e);
            }
            data.put("entity", mulEntity);
            // The process list is parsed separately from the entity list, so a bad fmulprocess
            // value does not discard a valid entity list.
            List<Map<String,String>> mulProcess = new ArrayList<>(1);
            try {
                mulProcess = SerializationUtils.fromJsonString(param.getString("fmulprocess"), List.class);
            } catch (Exception e) {
                log.error(DispatchTypeEnum.CALCULATE.getName() + " : fid=" + param.getLong("fid") + ", mulprocess=" + param.getString("fmulprocess"), e);
            }
            data.put("process", mulProcess);
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s,param.getLong("fid")};
        }
        if(DispatchTypeEnum.MERGEFLOW.getValue().equals(operation)) {
            // 合并流程
            Map<String, Object> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            List<Map<String,String>> mulentity = new ArrayList<>(1);
            try {
                mulentity = SerializationUtils.fromJsonString(param.getString("fmulentity"), List.class);
            } catch (Exception e) {
                log.error(DispatchTypeEnum.MERGEFLOW.getName() + ": fid=" + param.getLong("fid") + ", mulentity=" + param.getString("fmulentity"), e);
            }
            data.put("entity", mulentity);
            // The status and currency columns are copied as strings without conversion, unlike the
            // "1"-to-boolean flags in other branches.
            data.put("mergeflowstatus", param.getString("fmergeflowstatus"));
            data.put("comfortablecurrency", param.getString("fcomfortablecurrency"));
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s, param.getLong("fid")};
        }
        if(DispatchTypeEnum.MERGETASK.getValue().equals(operation)) {
            Map<String, Object> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            List<Map<String,String>> mulEntity = new ArrayList<>(1);
            try {
                // Follows the same fallback as the other multi-select branches: an unparsable list
                // leaves "entity" empty.
                mulEntity = SerializationUtils.fromJsonString(param.getString("fmulentity"), List.class);
            } catch (Exception e) {
                log.error(DispatchTypeEnum.MERGETASK.getName() + " : fid=" + param.getLong("fid") + ", mulentity=" + param.getString("fmulentity"), e);
            }
            data.put("entity", mulEntity);
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s, param.getLong("fid")};
        }
        if(DispatchTypeEnum.FOMULAR.getValue().equals(operation)) {
            Map<String, Object> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            List<Map<String, String>> mulEntity = new ArrayList<>(1);
            try {
                mulEntity = SerializationUtils.fromJsonString(param.getString("fmulentity"), List.class);
            } catch (Exception e) {
                log.error(DispatchTypeEnum.CALCULATE.getName() + " : fid=" + param.getLong("fid") + ", mulentity=" + param.getString("fmulentity"), e);
            }
            data.put("entity", mulEntity);

            // Template ids come from t_bcm_dspparamentry and are joined with commas in query
            // order. Because the list keeps duplicates, ids 11, 12 and 11 give "11,12,11". The key
            // is omitted when the row has no template rows.
            Map<Long, Collection<Long>> templates = entryMap.get(DispatchTypeEnum.FOMULAR.getValue());
            if(templates!=null&&!templates.isEmpty()){
                Collection<Long> curTemplates = templates.get(param.getLong("fid"));
                if(CollectionUtils.isNotEmpty(curTemplates)){
                    data.put("template", String.join(",", curTemplates.stream().map(Object::toString).toArray(String[]::new)));
                }
            }
            // Uses the same rule as the shareholding flags: only "1" yields "true".
            data.put("executeorder", "1".equals(param.getString("fisexecuteorder"))? Boolean.TRUE.toString(): Boolean.FALSE.toString());
            data.put("reexecute", "1".equals(param.getString("fisreexecute"))? Boolean.TRUE.toString():Boolean.FALSE.toString());
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s, param.getLong("fid")};
        }
        if(DispatchTypeEnum.BEGIN_YEAR_CARRY.getValue().equals(operation)) {
            Map<String, Object> data = new HashMap<>();
            data.put("year", param.getString("fyearid"));
            data.put("period", param.getString("fperiodid"));
            data.put("scenario", param.getString("fscenarioid"));
            List<Map<String, String>> mulEntity = new ArrayList<>(1);
            try {
                // Like the other branches, a parse failure leaves an empty entity list, so the row
                // is still migrated.
                mulEntity = SerializationUtils.fromJsonString(param.getString("fmulentity"), List.class);
            } catch (Exception e) {
                log.error(DispatchTypeEnum.CALCULATE.getName() + " : fid=" + param.getLong("fid") + ", mulentity=" + param.getString("fmulentity"), e);
            }
            data.put("entity", mulEntity);
            String s = SerializationUtils.toJsonString(data);
            return new Object[]{s, param.getLong("fid")};
        }
        // Reached only for an operation with no branch above; doUpdate then writes nothing for
        // that row.
        return null;
    }
}
