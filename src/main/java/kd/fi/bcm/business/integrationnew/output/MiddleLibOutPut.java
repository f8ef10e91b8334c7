/*
 * Writes the mapped rows of an integration run (each MappedRow with its ValueList from the
 * context) into the analysis cube and, when the context organization is one of the model's rate
 * organizations, into bcm_exchagerate records. doOutput first gets the model's dimension list,
 * which getAllDims caches in the context. preHandle then stores the default-dimension positions
 * and the intercompany parent map as context custom params, and generateOlapData reads both.
 * generateOlapData builds one "&"-joined member key per cell and merges its values by data type.
 * Lock checks decide which cells are saved, the cube and rate saves share one transaction, then
 * template business rules run, trace data is kept and the cached params are cleared.
 */
package kd.fi.bcm.business.integrationnew.output;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.integration.util.DataTypeCacheInfo;
import kd.fi.bcm.business.integration.util.DataTypeUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RateEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 中间表->分析数据
 */
public class MiddleLibOutPut extends AbstractOutput {

    /**
     * Context key under which getAllDims caches the model's dimension numbers, so later calls in
     * the same context reuse one column order; reset to null at the end of doOutput.
     */
    private static final String all_dims = "all_dims";

    // 缺省维度列表
    private static final String default_number = "default_number";
    // 回写维度
    private static final String back_number = "back_number";

    /**
     * Context key for the dimension number to dimension id map that getAllDims stores next to
     * all_dims.
     */
    private static final String all_dims_idnumber = "all_dims_idnumber";

    // 单维度下映射
    private static final String single_Dim_Mapping = "singleDimMapping";

    /**
     * Context key for the map from intercompany member number to its parent number; preHandle
     * builds it and backHandleData reads it to check written-back members.
     */
    private static final String InterCompany = "InterCompany";

    // 模型
    private static final String Model = "Model";

    // 金额
    private static final String Amount = "Amount";

    /**
     * Marker put into the rate parameter map when packExchangeRateDyObj has to create a new
     * bcm_exchagerate object, telling buildExchangeRateObj to fill that object's dimension fields.
     */
    private static final String IS_NEW = "isnew";

    /**
     * Set by the constructor for this instance only.
     */
    private boolean IS_SINGLGESCENE = false;

    private static WatchLogger log = BcmLogFactory
        .getWatchLogInstance(MiddleLibOutPut.class);

    public MiddleLibOutPut(IIntegrateContext ctx) {
        super(ctx);
        // The single-scene flag is worked out once per instance from the context for the
        // middle-library and EAS product numbers.
        IS_SINGLGESCENE = IntegrationUtil.intSingleScene(ctx, IntegrateProductEnum.MIDLIBProduct.getNumber(), IntegrateProductEnum.EASACCProduct.getNumber());
    }

    /**
     * Nothing is done per group; doOutput works on the whole result set at once.
     */
    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
        // 中间表集成，无需处理
    }

    @Override
    protected void doOutput() {
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();

        // A result set that cannot be turned into JSON for the debug log stops the whole output
        // with a system error.
        try {
            // 打印结果日志
            log.info(String.format("Debug Info - saveResult:\n%s", JSONUtils.toString(resultSet)));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }

        // One measure column, the money field, is saved for every cell.
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        // 来源名
        OlapCommandUtil.addSourceMeasure(_ctx.getModel().p2, info, OlapSourceEnum.I1);

        // 准备模型参数
        String[] allDims = getAllDims();
        // Maps each dimension number to its column in allDims; for allDims [Entity, Account,
        // Scenario], Account maps to 1. Write-back and MyCompany handling use it to place members.
        Map<String, Integer> dimLocation = new HashMap<>(allDims.length);
        for (int i = 0; i < allDims.length; i++) {
            dimLocation.put(allDims[i], i);
        }

        // 全部维度缺省值
        Map<Object, DimMappedRelation.DimAndDefValRela> tarDefaultValsMap = _ctx.getTargetDefaultValsMap();
        // Keys the target default relations by dimension number for defaultHandleData; two
        // relations with the same number would make toMap throw.
        Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap = tarDefaultValsMap.values().stream().collect(Collectors.toMap(v -> v.getDimItem().getNumber(), v -> v));

        // A null result returns here, before preHandle, the saves, the business rules and the
        // clearing of context params at the end.
        if (resultSet == null) {
            return;
        }
        // Must run before generateOlapData, which reads the default_number and InterCompany params
        // that this call puts into the context.
        preHandle(resultSet, allDims);

        // Filled by generateOlapData with one trace record per cell key when tracing is on, then
        // read per saved cell by saveDataTraceForm.
        Map<String, DataTraceFrom> dataTraceKey = new HashMap<>(8);

        // Keys hold member numbers joined by "&" in allDims order; values are a BigDecimal sum for
        // numeric cell types or the chosen text for other types.
        Map<String, Object> olapSaveData = generateOlapData(allDims, tarNumbDefaultValueMap, resultSet, dimLocation, dataTraceKey);

        info.setDimensions(allDims);
        CellSet cellSets = new CellSet(allDims, new String[]{measure});
        Map<Long, DynamicObject> exchangeRateMap = new HashMap<>(16);
        List<DynamicObject> resultExchangeRateList = new ArrayList<>(10);
        // Rate mode is chosen when the context organization id is in the model's rate organization
        // list.
        boolean isRateIntegration = getIsRateIntegration();
        // Records whether the cube save should run. In rate mode it is set true up front, so the
        // save runs even when every cell is skipped; in normal mode only an unlocked cell sets it.
        Recorder<Boolean> existData = new Recorder<>(false);
        if (isRateIntegration) {
            existData.setRecord(true);
            olapSaveData.forEach((k, v) -> {
                // Splitting the key gives members in the same order as allDims, as checkLock and
                // cellSets.set expect.
                String[] saveDimNums = k.split("&");
                // 构建汇率表数据，互算或三角计算得出的汇率不集成
                if (!buildSaveParam(allDims, exchangeRateMap, saveDimNums, v, resultExchangeRateList)) {
                    // Returning here skips the lock check, the cube cell and the trace record, so
                    // a rejected rate is written nowhere.
                    return;
                }

                // Lock dimension and warning-report map are read again for each cell and passed to
                // checkLock together with model, scene, org, year, period and currency.
                String lockDim = (String) _ctx.getCustomParam("lockDim");
                Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromCtx(_ctx);
                boolean islock = IntegrationUtil.checkLock(info,
                    Arrays.asList(allDims), saveDimNums, lockDim, warnRpt,
                    _ctx.getModel().p1, _ctx.getScene().p2, _ctx.getOrg().p2,
                    _ctx.getFy().p2, _ctx.getPeriod().p2, _ctx.getCurrency().p2);
                // A locked cell is left out of the cube and gets no trace record.
                if (!islock) {
                    cellSets.set(saveDimNums, measure, v);
                    saveDataTraceForm(k, allDims, dataTraceKey);
                }

            });
        } else {
            olapSaveData.forEach((k, v) -> {
                // Same key split and lock check as rate mode, but with no rate building.
                String[] saveDimNums = k.split("&");
                String lockDim = (String) _ctx.getCustomParam("lockDim");
                Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromCtx(_ctx);
                boolean islock = IntegrationUtil.checkLock(info,
                    Arrays.asList(allDims), saveDimNums, lockDim, warnRpt,
                    _ctx.getModel().p1, _ctx.getScene().p2, _ctx.getOrg().p2,
                    _ctx.getFy().p2, _ctx.getPeriod().p2,
                    _ctx.getCurrency().p2);
                if (!islock) {
                    cellSets.set(saveDimNums, measure, v);
                    // In this mode the cube save runs only if at least one cell passed the lock
                    // check.
                    existData.setRecord(true);
                    saveDataTraceForm(k, allDims, dataTraceKey);
                }
            });
        }
        // Stays 0 when no cube save runs; otherwise it is the cell count taken just before the
        // save.
        int insertOlapCount = 0;

        // Cube cells and rate records are saved inside one transaction; any failure marks it for
        // rollback and is rethrown as a business exception carrying the first cause's message.
        try (TXHandle tx = TX.required()) {
            try {
                if (existData.getRecord()) {
                    insertOlapCount = cellSets.getCount();
                    OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().p2, true, false);
                }
                // 保存汇率
                if (isRateIntegration) {
                    // In rate mode the collected rate objects are saved even when the list is
                    // empty.
                    SaveServiceHelper.save(resultExchangeRateList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                log.error("error" + e.getMessage());
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
        try {
            log.info(String.format("Debug Info - cellSets:\n%s", cellSets.toString()));
            // Exposes the saved cell count to later steps through the context.
            _ctx.putCustomParam("InsertOlapCount", insertOlapCount);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
        // 执行业务规则
        if (!resultSet.isEmpty()) {
            executeBizRule();
        }

        // 是否开启数据追踪
        if (isOpenTrace) {
            // Trace cells collected by saveDataTraceForm are made permanent only after the
            // transaction has finished without error.
            dtfs.saveCellDataPremanent();
        }
        // 清除所有参数
        _ctx.putCustomParam(all_dims, null);
        _ctx.putCustomParam(default_number, null);
        _ctx.putCustomParam(back_number, null);
        _ctx.putCustomParam(all_dims_idnumber, null);
        _ctx.putCustomParam(single_Dim_Mapping, null);
    }

    /**
     * 构建底层模型的数据追踪表单
     *
     * @param k
     * @param allDims
     * @param dataTraceKey
     */
    private void saveDataTraceForm(String k, String[] allDims, Map<String, DataTraceFrom> dataTraceKey) {
        // Rebuilds the dimension-to-member map from the "&" key; a temporary trace cell is stored
        // only for keys that generateOlapData gave a trace record.
        if (isOpenTrace) {
            String[] members = k.split("&");
            Map<String, String> dimNumberNumMap = new HashMap<>(16);
            for (int i = 0; i < allDims.length; i++) {
                dimNumberNumMap.put(allDims[i], members[i]);
            }
            DataTraceFrom dtf = dataTraceKey.get(k);
            if (dtf != null) {
                dtfs.saveCellDataTemp(dimNumberNumMap, dtf, 1);
            }
        }
    }

    private boolean getIsRateIntegration() {
        // 判断是否是汇率集成
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(_ctx.getModel().p1);
        // The org id is compared by value against the model's list of rate organization ids.
        return rateOrgIdList.contains(_ctx.getOrg().p1);
    }

    /**
     * 判断是否为互算或三角计算，并保存相关信息
     *
     * @param dynamicObject
     * @return
     */
    private boolean removeFromMutualAndTriangle(DynamicObject dynamicObject) {
        long fromId = dynamicObject.getLong("fromid");
        String triangle = dynamicObject.getString("triangle");
        // With no mutual-calculation source id and no triangle text, the rate was entered
        // directly, so it may be overwritten.
        if (fromId == 0 && !StringUtils.isNotEmpty(triangle)) {
            // 非互算或者三角计算
            return false;
        }
        // Each rejected rate adds one sentence, naming source and target currency, to the
        // context's accumulated checkresult text.
        String msg = (String) _ctx.getCustomParam("checkresult");
        msg = msg == null ? "" : msg;
        // 互算或者三角计算
        StringBuilder sb = new StringBuilder();
        sb.append(msg);
        // 原币
        IDNumberTreeNode srcCurrency = MemberReader.findProcessMemberById(_ctx.getModel().p2, dynamicObject.getLong("source.id"));
        sb.append(String.format(ResManager.loadKDString("无法集成原币为%1$s，目标币为%2$s的数据，该数据由互算或三角计算得出。", "MiddleLibOutPut_1", "fi-bcm-business", new Object[0]), srcCurrency.getNumber(), _ctx.getCurrency().p2));
        _ctx.putCustomParam("checkresult", sb.toString());
        return true;
    }

    /**
     * 构造集成保存参数和汇率表数据
     *
     * @param allDims
     * @param exchangeRateMap
     * @param key
     * @param v
     * @return
     */
    private boolean buildSaveParam(String[] allDims, Map<Long, DynamicObject> exchangeRateMap, String[] key, Object v, List<DynamicObject> resultExchangeRateList) {
        // Each dimension maps to its member id, except Account, which keeps its member number
        // because buildExchangeRateObj compares it with the rate enum values.
        Map<String, Object> param = new HashMap<>(16);
        for (int i = 0; i < allDims.length; i++) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(_ctx.getModel().p2, allDims[i], key[i]);
            param.put(allDims[i], member.getId());
            if (allDims[i].equals(DimEntityNumEnum.ACCOUNT.getNumber())) {
                param.put(allDims[i], member.getNumber());
            }
        }
        // 金额和模型
        param.put(Amount, v);
        param.put(Model, _ctx.getModel().p1);

        // A false result from the rate object means the value came from a mutual or triangle
        // calculation and the caller drops the cell.
        if (!packExchangeRateDyObj(param, exchangeRateMap, resultExchangeRateList)) {
            return false;
        }
        return true;
    }

    /**
     * 封装汇率表实体对象
     *
     * @param param
     * @param exchangeRateMap
     * @return
     */
    private boolean packExchangeRateDyObj(Map<String, Object> param, Map<Long, DynamicObject> exchangeRateMap, List<DynamicObject> resultExchangeRateList) {
        getHistoryExchangeRateData(exchangeRateMap, param);
        // Rate objects are keyed by source currency id, which is the member id held under the
        // Process dimension in param.
        DynamicObject dynamicObject = exchangeRateMap.get(Long.valueOf(param.get(DimEntityNumEnum.PROCESS.getNumber()).toString()));
        if (dynamicObject == null) {
            // A new object is put into the map, so the average-rate and closing-rate cells for the
            // same source currency both update this one object.
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            param.put(IS_NEW, "1");
            exchangeRateMap.put(Long.valueOf(param.get(DimEntityNumEnum.PROCESS.getNumber()).toString()), dynamicObject);
        }

        if (!buildExchangeRateObj(dynamicObject, param, resultExchangeRateList)) {
            return false;
        }
        return true;
    }

    /**
     * 获取已存在的汇率
     *
     * @param exchangeRateMap
     * @param param
     */
    private void getHistoryExchangeRateData(Map<Long, DynamicObject> exchangeRateMap, Map<String, Object> param) {
        // Existing rates are loaded only while the map is empty, using the first cell's entity,
        // target currency, scene, year, period and model; later cells reuse that set.
        if (exchangeRateMap.size() != 0) {
            return;
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_exchagerate", getPropertySelector(), getQFilter(param));
        for (DynamicObject dynamicObject : dynamicObjects) {
            exchangeRateMap.put(dynamicObject.getLong("source.id"), dynamicObject);
        }
    }

    private String getPropertySelector() {
        // fromid and triangle are needed by removeFromMutualAndTriangle, and average and periodend
        // are the fields this class overwrites.
        return "source.id,average,periodend,modifytime,fromid,triangle,precision";
    }

    /**
     * 封装汇率表数据
     *
     * @param exchangeRateObj
     * @param param
     * @return
     */
    private boolean buildExchangeRateObj(DynamicObject exchangeRateObj, Map<String, Object> param, List<DynamicObject> resultExchangeRateList) {
        // 组装维度
        if ("1".equals(param.get(IS_NEW))) {
            // Only new objects get their dimension fields set; loaded ones already match the query
            // filter.
            exchangeRateObj.set("entity", param.get(DimEntityNumEnum.ENTITY.getNumber()));
            exchangeRateObj.set("source", param.get(DimEntityNumEnum.PROCESS.getNumber()));
            exchangeRateObj.set("target", param.get(DimEntityNumEnum.CURRENCY.getNumber()));
            exchangeRateObj.set("model", param.get(Model));
            exchangeRateObj.set("scene", param.get(DimEntityNumEnum.SCENARIO.getNumber()));
            exchangeRateObj.set("fy", param.get(DimEntityNumEnum.YEAR.getNumber()));
            exchangeRateObj.set("period", param.get(DimEntityNumEnum.PERIOD.getNumber()));
        }

        // Rates created by mutual or triangle calculation are never overwritten, and false also
        // stops the matching cube cell.
        if (removeFromMutualAndTriangle(exchangeRateObj)) {
            return false;
        }
        // 组装汇率
        if (param.get(DimEntityNumEnum.ACCOUNT.getNumber()).equals(RateEnum.AverageRate.getValue())) {
            // The account number decides which rate field gets the amount; any other account
            // leaves both fields unchanged but still stamps the time and adds the object.
            exchangeRateObj.set("average", param.get(Amount));
        } else if (param.get(DimEntityNumEnum.ACCOUNT.getNumber()).equals(RateEnum.ClosingRate.getValue())) {
            exchangeRateObj.set("periodend", param.get(Amount));
        }
        exchangeRateObj.set("modifytime", TimeServiceHelper.now());
        // Precision is always set to 15 for rates written here.
        exchangeRateObj.set("precision", 15);
        // The contains check stops the same object from being listed twice when its average and
        // closing cells both arrive; the lookup is linear in the list size.
        if (!resultExchangeRateList.contains(exchangeRateObj)) {
            resultExchangeRateList.add(exchangeRateObj);
        }
        return true;
    }

    /**
     * The filter has no source condition, so rates for every source currency into the target
     * currency are loaded.
     */
    private QFilter[] getQFilter(Map<String, Object> param) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("entity", "=", param.get(DimEntityNumEnum.ENTITY.getNumber()));
        qfBuilder.add("target", "=", param.get(DimEntityNumEnum.CURRENCY.getNumber()));
        qfBuilder.add("scene", "=", param.get(DimEntityNumEnum.SCENARIO.getNumber()));
        qfBuilder.add("fy", "=", param.get(DimEntityNumEnum.YEAR.getNumber()));
        qfBuilder.add("period", "=", param.get(DimEntityNumEnum.PERIOD.getNumber()));
        qfBuilder.add("model", "=", param.get(Model));
        return qfBuilder.toArray();
    }


    /**
     * 执行模板关联的业务规则
     */
    protected void executeBizRule() {
        // Rules run only when the context has at least one template id across versions.
        Set<Long> templateIds = _ctx.getAllVersionTemplateIds();
        if (templateIds != null && templateIds.size() > 0) {
            // The scene pair comes from the custom "scene" param, while org, year, period and
            // currency come straight from the context.
            Pair<Long, String> scence = (Pair<Long, String>) _ctx.getCustomParam("scene");
            BizRuleExecParam p = new BizRuleExecParam(_ctx.getModel().p2);
            p.getCommonParam()
                .addCommonParamPair(PresetConstant.ENTITY_DIM, _ctx.getOrg().p1, _ctx.getOrg().p2);
            p.getCommonParam()
                .addCommonParamPair(PresetConstant.FY_DIM, _ctx.getFy().p1, _ctx.getFy().p2);
            p.getCommonParam()
                .addCommonParamPair(PresetConstant.PERIOD_DIM, _ctx.getPeriod().p1, _ctx.getPeriod().p2);
            p.getCommonParam()
                .addCommonParamPair(PresetConstant.CURRENCY_DIM, _ctx.getCurrency().p1,
                    _ctx.getCurrency().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scence.p1, scence.p2);
            // The Process dimension is fixed to the member numbered IRpt, whose id is looked up in
            // the model.
            p.getCommonParam()
                .addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader
                        .findMemberByNumber(_ctx.getModel().p2, PresetConstant.PROCESS_DIM, "IRpt")
                        .getId(),
                    "IRpt");
            // Rules are found from the template ids and run with the common parameters built
            // above.
            BizRuleExecStarter.execBizRule(BizRuleExecStarter.getRuleByTmp(new ArrayList<>(templateIds)), p, true,
                false);
        }
    }


    /**
     * 生成底层模型的集成入库数据
     *
     * @param allDims
     * @param tarNumbDefaultValueMap
     * @param resultSet
     * @param dimLocation
     * @param dataTraceKey
     * @return
     */
    private Map<String, Object> generateOlapData(String[] allDims, Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap, Map<MappedRow, ValueList> resultSet, Map<String, Integer> dimLocation, Map<String, DataTraceFrom> dataTraceKey) {
        // A multimap keeps every value list added under a key, so rows and default fan-outs that
        // land on the same cell are all kept for merging below.
        ArrayListMultimap<String, Object> finalResult = ArrayListMultimap.create();
        int currencyIndex = getCurrencyIndex(allDims);
        resultSet.forEach((k, v) -> {
            String[] result = new String[allDims.length];
            // Per row: fixed and target-mapped members first, then per-item write-back, then
            // MyCompany replacement on the keys in place, then default expansion into finalResult.
            commonHandleData(allDims, k, result);
            Map<List<String>, List<Object>> tempMap = backHandleData(k, v, result, dimLocation, currencyIndex);
            handleMyCompany(k, tempMap, dimLocation);
            // Position of the Scenario column, used by defaultHandleData to filter by scene in
            // single-scene mode.
            int indexDim = IntegrationUtil.getIndexDim(allDims, "Scenario");
            defaultHandleData(tarNumbDefaultValueMap, finalResult, tempMap, indexDim);
        });

        Map<String, Object> _finalResult = new HashMap<>(16);
        // One data type lookup per distinct cell key, using a cache shared across keys.
        Map<String, DataTypeEnum> typeEnumMap = getDataTypeEnumMap(finalResult.keySet(), allDims, _ctx.getModel().p1);

        // Multimap forEach visits each key once per value list added under it, so a key added
        // twice is handled twice and the later visit merges with the earlier result.
        finalResult.forEach((k, v) -> {
            DataTypeEnum type = typeEnumMap.get(k);
            DataTraceFrom dtf = new DataTraceFrom();
            List<DataTraceFromItem> df = new ArrayList<>(8);
            // 非数值类型取最后一个非空文本值，数值类型累加
            if (DataTypeEnum.CURRENCY != type && DataTypeEnum.DEFAULT != type && DataTypeEnum.UNCURRENCY != type && DataTypeEnum.PROPORTION != type) {
                Recorder<String> recorder = new Recorder<>("");
                if (isOpenTrace) {
                    ((Iterable<Object>) v).forEach(value -> {
                        // With tracing each value is a pair of (item value, trace list), and the
                        // item value is itself a pair of (number, text); without tracing only the
                        // item value pair is stored.
                        if (ObjectUtils.isNotEmpty(((Pair<?, ?>) ((Pair<?, ?>) value).p1).p2)) {
                            recorder.setRecord((String) ((Pair<?, ?>) ((Pair<?, ?>) value).p1).p2);
                        }
                    });
                    setDataTraceFromItem(v, df, false);
                } else {
                    ((Iterable<Object>) v).forEach(value -> {
                        if (ObjectUtils.isNotEmpty(((Pair<?, ?>) value).p2)) {
                            recorder.setRecord((String) ((Pair<?, ?>) value).p2);
                        }
                    });
                }
                if (StringUtils.isNotEmpty(recorder.getRecord())) {
                    _finalResult.put(k, recorder.getRecord());
                }
            } else {
                // Numeric types are summed. If a key is visited with lists [10, 5] and then [3],
                // the first visit stores 15 and the second reduces from 15 to 18.
                List<BigDecimal> bList = new ArrayList<>(10);
                if (isOpenTrace) {
                    ((Iterable<Object>) v).forEach(value -> bList.add((BigDecimal) ((Pair<?, ?>) ((Pair<?, ?>) value).p1).p1));
                    setDataTraceFromItem(v, df, true);
                } else {
                    ((Iterable<Object>) v).forEach(value -> bList.add((BigDecimal) ((Pair<?, ?>) value).p1));
                }
                if (bList.size() != 0) {
                    BigDecimal vBig = BigDecimal.ZERO;
                    if (_finalResult.get(k) != null) {
                        // On a repeat visit the earlier trace items are added, so the trace record
                        // covers every value that went into the sum.
                        if (dataTraceKey.get(k) != null) {
                            df.addAll(dataTraceKey.get(k).getDf());
                        }
                        vBig = ((BigDecimal) _finalResult.get(k));
                    }
                    _finalResult.put(k, bList.stream().reduce(vBig, BigDecimal::add));
                }
            }
            // The trace record holds the merged value as text and the label MiddleLib; a repeat
            // visit replaces it with the updated total.
            if (isOpenTrace && _finalResult.get(k) != null) {
                dtf.setM(_finalResult.get(k).toString());
                dtf.setD("MiddleLib");
                dtf.setDf(df);
                dataTraceKey.put(k, dtf);
            }
        });
        return _finalResult;
    }

    /**
     * 获取对应的币别维度
     *
     * @param allDims
     * @return
     */
    private int getCurrencyIndex(String[] allDims) {
        // Only when the openMultiCurrency param is true is the Currency column index returned; -1
        // makes setRightCur do nothing.
        multiCurrency = (Boolean) _ctx.getCustomParam("openMultiCurrency");
        if (multiCurrency) {

            for (int i = 0; i < allDims.length; i++) {
                if ("Currency".equals(allDims[i])) {
                    return i;
                }
            }

        }
        return -1;
    }


    /**
     * 设置分析模型的数据追踪信息
     *
     * @param v
     * @param df
     * @param flag
     */
    private void setDataTraceFromItem(Object v, List<DataTraceFromItem> df, Boolean flag) {
        ((Iterable<Object>) v).forEach(value -> {
            // Only values whose trace part is a list are used, and only its first item; the
            // deserialized pair gives the number (flag true) or the text (flag false) as the new
            // item's value.
            if (((Pair<?, ?>) value).p2 != null && ((Pair<?, ?>) value).p2 instanceof ArrayList<?>) {
                DataTraceFromItem newdtfi = new DataTraceFromItem();
                DataTraceFromItem dtfi = ((ArrayList<DataTraceFromItem>) ((Pair<?, ?>) value).p2).get(0);
                Pair<?, ?> pair = (Pair<?, ?>) ObjectSerialUtil.deSerializedBytes(dtfi.getV());
                if (flag) {
                    newdtfi.setV(pair.p1.toString());
                } else {
                    newdtfi.setV(pair.p2.toString());
                }
                newdtfi.setOprt(dtfi.getOprt());
                newdtfi.setD(dtfi.getD());
                df.add(newdtfi);
            }
        });
    }


    /**
     * 获取各维度成员组合的数据类型
     *
     * @param membersStr
     * @param allDims
     * @param modelId
     * @return
     */
    private Map<String, DataTypeEnum> getDataTypeEnumMap(Set<String> membersStr, String[] allDims, long modelId) {
        // The cache map is shared across all keys so DataTypeUtil can reuse lookups.
        Map<String, DataTypeEnum> typeMap = new HashMap<>(membersStr.size());
        HashMap<String, DataTypeCacheInfo> cachemap = new HashMap<>(16);
        membersStr.forEach(s -> {
            Map<String, String> dim2Members = getDim2MembersMap(s, allDims);
            typeMap.put(s, DataTypeUtil.getDataTypeThreadCache(modelId, dim2Members, cachemap));
        });
        return typeMap;
    }

    /**
     * 获取维度成员组合
     *
     * @param memberStr
     * @param allDims
     * @return
     */
    private Map<String, String> getDim2MembersMap(String memberStr, String[] allDims) {
        // Members line up with allDims only if no member number contains "&", since the key is
        // split on it.
        Map<String, String> dim2Members = new HashMap<>(allDims.length);
        String[] members = memberStr.split("&");
        for (int i = 0; i < allDims.length; i++) {
            dim2Members.put(allDims[i], members[i]);
        }
        return dim2Members;
    }

    /**
     * 处理我司维度
     *
     * @param k
     * @param tempMap
     * @param dimLocation
     * @return
     */
    private Map<String[], Object> handleMyCompany(MappedRow k, Map<List<String>, List<Object>> tempMap, Map<String, Integer> dimLocation) {
        // When the row maps its MyCompany target to the member MyCompany, the MyCompany column of
        // every expanded key is set to the context org number.
        MappedTargetItem mappedTargetItem = k.getTargMapped().get("MyCompany");
        Map<String[], Object> result = new HashMap<>(tempMap.size());
        if (mappedTargetItem != null && "MyCompany".equals(mappedTargetItem.getNumber())) {
            tempMap.forEach((tk, tv) -> tk.set(dimLocation.get("MyCompany"), _ctx.getOrg().p2));
        }
        return result;
    }

    /**
     * 默认处理数据
     *
     * @param tarNumbDefaultValueMap
     * @param finalResult
     * @param tempMap
     * @param indexDim
     */
    private void defaultHandleData(Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap, ArrayListMultimap<String, Object> finalResult, Map<List<String>, List<Object>> tempMap, int indexDim) {
        tempMap.forEach((tk, tv) -> {
            // Holds column index to dimension number for dimensions that are not fixed, not
            // target-mapped and not filled from follow-value source members.
            Map<Integer, String> defaultNumber = (Map<Integer, String>) _ctx.getCustomParam(default_number);
            List<List<String>> lResult = new ArrayList<>(10);
            lResult.add(tk);
            // 设置缺省值
            defaultNumber.forEach((dk, dv) -> {
                DimMappedRelation.DimAndDefValRela dimAndDefValRela = tarNumbDefaultValueMap.get(dv);
                if (dimAndDefValRela == null) {
                    // A default dimension with no matching target default relation stops the whole
                    // output.
                    throw new KDBizException(String.format(ResManager.loadKDString("维度缺省值不存在： %s。", "MiddleLibOutPut_4", "fi-bcm-business", new Object[0]), dv));
                }
                List<List<String>> temp = new ArrayList<>(10);
                List<MappedDefaultVal> defVals = dimAndDefValRela.getDefVals();
                // IntegrationUtil.getDefValue may narrow the configured values using the
                // single-scene flag and the context.
                defVals = IntegrationUtil.getDefValue(defVals, dv, IS_SINGLGESCENE, _ctx);

                if (defVals.size() == 1) {
                    for (List<String> tr : lResult) {
                        tr.set(dk, defVals.get(0).getNumber());
                    }
                    return;
                }
                for (MappedDefaultVal defVal : defVals) {
                    for (List<String> tr : lResult) {
                        // Arrays.asList over a fresh array gives each default value its own row,
                        // so setting one does not change the others.
                        List<String> copyOf = Arrays.asList(tr.toArray(new String[0]));
                        copyOf.set(dk, defVal.getNumber());
                        temp.add(copyOf);
                    }
                }
                lResult.clear();
                lResult.addAll(temp);

            });
            lResult.forEach(lv -> {
                // Rows are filtered by Scenario only in single-scene mode with a context scene;
                // otherwise every expanded row is kept.
                if (!IS_SINGLGESCENE || _ctx.getScene() == null || _ctx.getScene().p2.equals(lv.get(indexDim))) {
                    // The same value list can be put under several keys, once per expanded row.
                    finalResult.put(String.join("&", lv), tv);
                }
            });
        });
    }

    /**
     * 回写数据处理
     *
     * @param k             集成映射关系
     * @param v             待处理的额值
     * @param result        待处理的维度
     * @param dimLocation   处理维度的位置
     * @param currencyIndex 币别维度
     * @return 分析数据
     */
    private Map<List<String>, List<Object>> backHandleData(MappedRow k, ValueList v, String[] result, Map<String, Integer> dimLocation, int currencyIndex) {
        // Keys are whole member lists, so value items that end up with equal members are merged
        // into one value list.
        Map<List<String>, List<Object>> tempMap = new HashMap<>(16);
        v.getValueList().forEach(vItem -> {
            // Writes through copyOf land in a copy of result, so they do not reach the other
            // value items of this row.
            List<String> copyOf = Arrays.asList(result.clone());

            // Runs before write-back, so a source mapping or explicit property can still overwrite
            // the currency set here.
            setRightCur(copyOf, currencyIndex, vItem);
            // One-element array so the lambda can clear it; once false, later source dimensions
            // are skipped and the item is dropped.
            final boolean[] flag = {true};
            // 处理来源维度，非空时回写
            k.srcMappediterator().forEachRemaining(srcDimEntry -> {
                MappedSourceItem srcDimItemp = srcDimEntry.getValue();
                if (!flag[0] || !srcDimItemp.isFollowValue()) {
                    return;
                }
                // For each follow-value source dimension, the item's source member is mapped to a
                // target member number through the dimension mapping id.
                DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(srcDimItemp.getMappedDim());
                String dimNumber = singleDimRelationPair.getTargetDimItem().getDimItem().getNumber();
                String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(),
                    vItem.getMembByMappedDimItem(srcDimItemp.getMappedDim()));
                // 无对应目标成员时，该条数据无效
                if (backNumber == null) {
                    flag[0] = false;
                } else {
                    MappedTargetItem mappedTargetItem = k.getTargMapped().get(dimNumber);
                    //校验内部单位是否正确
                    if (mappedTargetItem != null && ("ICEntity".equals(mappedTargetItem.getNumber())
                        || "ICOEntity".equals(mappedTargetItem.getNumber()))) {
                        Map<String, String> numberParentMapping = (Map<String, String>) _ctx.getCustomParam(InterCompany);
                        if (numberParentMapping != null) {
                            flag[0] = numberParentMapping.get(backNumber).equals(mappedTargetItem.getNumber());
                        }
                    }

                    // The target member goes into the column of the mapped target dimension.
                    copyOf.set(dimLocation.get(dimNumber), backNumber);
                }
            });
            // 处理目标维度
            k.targMappediterator().forEachRemaining(e -> {
                MappedTargetItem tarDimItemp = e.getValue();
                String dimNumber = tarDimItemp.getMappedDim().getNumber();

                // A property on the value item named after a target dimension overrides that
                // column, after source write-back.
                if (vItem.getProperty(dimNumber) != null) {
                    copyOf.set(dimLocation.get(dimNumber), (String) vItem.getProperty(dimNumber));
                }
            });

            // copyOf is a fixed-size view over this item's copy of result. The map key is kept
            // as a separate list.
            List<String> newList = new ArrayList<>(10);
            // Collections.copy needs a target at least as long as the source, so the list is first
            // filled with nulls to the same size.
            CollectionUtils.addAll(newList, new Object[copyOf.size()]);
            Collections.copy(newList, copyOf);

            if (flag[0]) {
                // With tracing the value is stored paired with its trace items, as
                // generateOlapData expects.
                List<Object> value = tempMap.getOrDefault(newList, new ArrayList<>(3));
                if (isOpenTrace) {
                    value.add(Pair.onePair(vItem.getValue(), vItem.getDataTraceFrom().getDf()));
                } else {
                    value.add(vItem.getValue());
                }
                tempMap.put(newList, value);
            }
        });
        return tempMap;
    }

    /**
     * 设置多币别中正确的币别
     *
     * @param copyOf
     * @param currencyIndex
     * @param vItem
     */
    private void setRightCur(List<String> copyOf, int currencyIndex, IValueItem vItem) {
        if (currencyIndex > -1) {
            DataTraceFrom dataTraceFrom = vItem.getDataTraceFrom();
            List<DataTraceFromItem> df = dataTraceFrom.getDf();
            if (df != null && df.size() > 0) {
                // The sixth comma-separated field of the first trace item picks the currency: "OC"
                // gives OC, any other value gives the context currency, and fewer than six fields
                // leaves the column as it is.
                String d = df.get(0).getD();
                String[] split = d.split(",");
                if (split.length > 5 && "OC".equals(split[5])) {
                    copyOf.set(currencyIndex, "OC");
                } else if (split.length > 5 && !"OC".equals(split[5])) {
                    copyOf.set(currencyIndex, _ctx.getCurrency().p2);
                }
            }
        }
    }


    private void commonHandleData(String[] allDims, MappedRow k, String[] result) {
        // Entity, Currency, Period and Year come from the context; every other column takes the
        // row's target member, and unmapped columns stay null for defaults or write-back.
        Map<String, MappedTargetItem> targMapped = k.getTargMapped();
        for (int i = 0; i < allDims.length; i++) {
            String dim = allDims[i];
            if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
                result[i] = _ctx.getOrg().p2;
            } else if (SysDimensionEnum.Currency.getNumber().equals(dim)) {
                result[i] = _ctx.getCurrency().p2;
            } else if (SysDimensionEnum.Period.getNumber().equals(dim)) {
                result[i] = _ctx.getPeriod().p2;
            } else if (SysDimensionEnum.Year.getNumber().equals(dim)) {
                result[i] = _ctx.getFy().p2;
            } else {
                MappedTargetItem mappedTargetItem = targMapped.get(dim);
                if (mappedTargetItem != null) {
                    result[i] = mappedTargetItem.getNumber();
                }
            }
        }
    }

    /**
     * 预处理获取需要的参数
     *
     * @param resultSet 集成的数据到存储数据库的内存模型
     * @param allDims   模型维度。
     */
    private void preHandle(Map<MappedRow, ValueList> resultSet, String[] allDims) {
        // Collects follow-value source dimensions with their members; only the key set is read, to
        // mark those dimensions as covered.
        ArrayListMultimap<MappedDimItem, String> targetDim = ArrayListMultimap.create();
        Table<String, String, String> interCompany = HashBasedTable.create();
        Map<Integer, String> defaultNumber = new HashMap<>(16);
        resultSet.forEach((k, v) -> {

            Map<String, MappedTargetItem> targMapped = k.getTargMapped();
            v.getValueList().forEach(vl -> {
                // 收集跟随值的来源维度
                k.srcMappediterator().forEachRemaining(ks -> {
                    MappedDimItem mappedDimTemp = ks.getValue().getMappedDim();
                    // The member is read before the follow-value check, but it is used only for
                    // follow-value dimensions.
                    String membByMappedDimItem = vl.getMembByMappedDimItem(mappedDimTemp);
                    if (!ks.getValue().isFollowValue()) {
                        return;
                    }
                    targetDim.put(mappedDimTemp, membByMappedDimItem);
                    // 内部单位
                    DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(mappedDimTemp);
                    DimMappedRelation.DimAndDefValRela targetDimItem = singleDimRelationPair.getTargetDimItem();
                    String dimNumber = targetDimItem.getDimItem().getNumber();
                    // For an InternalCompany target mapped to ICEntity or ICOEntity, the target
                    // number, source member and mapped member are recorded so their parents can be
                    // checked.
                    if ("InternalCompany".equals(dimNumber)) {
                        MappedTargetItem mappedTargetItem = targMapped.get(dimNumber);
                        String targetNumber = mappedTargetItem.getNumber();
                        if ("ICEntity".equals(targetNumber) || "ICOEntity".equals(targetNumber)) {
                            // 内部实体
                            String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(), membByMappedDimItem);
                            if (backNumber != null) {
                                interCompany.put(targetNumber, membByMappedDimItem, backNumber);
                            }
                        }
                    }
                });

                // Default positions are worked out from the first value item that leaves some
                // dimension uncovered and are then used for every row.
                if (defaultNumber.size() <= 0) {
                    for (int i = 0; i < allDims.length; i++) {
                        String dim = allDims[i];
                        boolean isContains = SysDimensionEnum.Entity.getNumber().equals(dim)
                            || SysDimensionEnum.Currency.getNumber().equals(dim)
                            || SysDimensionEnum.Period.getNumber().equals(dim)
                            || SysDimensionEnum.Year.getNumber().equals(dim)
                            || targMapped.get(dim) != null
                            || targetDim.keySet().stream().anyMatch(targDim -> dim.equalsIgnoreCase(targDim.getNumber()));
                        if (!isContains) {
                            String defaultDim = defaultNumber.get(i);
                            if (defaultDim == null) {
                                defaultNumber.put(i, dim);
                            }
                        }
                    }
                }
            });
        });
        // 查询内部单位成员的上级

        Collection<String> companys = interCompany.values();
        // Parents are queried only when intercompany members were collected; otherwise the
        // InterCompany param is not set here.
        if (companys != null && companys.size() > 0) {
            // The first argument is a label for the query; it fetches number and parent number of
            // the collected members in this model.
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.output.OlapOutput.preHandle(Map<MappedRow, ValueList>, String[])",
                SysDimensionEnum.InternalCompany.getMemberTreefrom(), "id, number, parent.number",
                QFilter.of("model = ?", _ctx.getModel().p1).and(new QFilter("number", "in", companys)).toArray(), null);
            Map<String, String> numberParentMapping = new HashMap<>(16);
            try {
                queryDataSet.forEach(row ->
                    numberParentMapping.put(row.getString("number"), row.getString("parent.number")));
            } finally {
                queryDataSet.close();
            }
            _ctx.putCustomParam(InterCompany, numberParentMapping);
        }

        // Always stored, possibly empty, because defaultHandleData reads it without a null check.
        _ctx.putCustomParam(default_number, defaultNumber);
    }

    /**
     * 若第一次,返回维度信息，并加入到context,否则取context中的值
     *
     * @return
     */
    private String[] getAllDims() {
        // The first call queries the model's dimensions and caches them; later calls return the
        // cached array, so every key uses the same column order.
        String[] allDims = (String[]) _ctx.getCustomParam(all_dims);
        if (allDims == null) {
            QFilter modelFilter = new QFilter("model", "=", _ctx.getModel().p1);
            DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension",
                "id, number, name, fieldmapped", modelFilter.toArray());
            // Dimension numbers become map keys, so a duplicate number in one model would make
            // toMap throw.
            Map<String, Long> temp = userDefines.stream()
                .collect(Collectors.toMap(v -> v.getString("number"), v -> v.getLong("id")));
            // Column order follows the HashMap key order; later steps use this cached array rather
            // than querying again.
            allDims = temp.keySet().toArray(new String[0]);
            _ctx.putCustomParam(all_dims, allDims);
            _ctx.putCustomParam(all_dims_idnumber, temp);
        }
        return allDims;
    }
}
