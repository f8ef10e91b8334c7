package kd.fi.bcm.business.invest.sheet;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.elimination.InvElimRecorderGenHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSpreadServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKeyTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.Cell;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * description: 权益底稿分录生成
 */
public class InvElimSpreadGenerateService {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimSpreadGenerateService.class);
    protected AdjRecordLog adjLog = new AdjRecordLog();
    protected GenerateContext ctx;
    protected List<InvElimTemplateModel> templates;

    private int progress;
    private ObjIntConsumer<String> observer;

    /**
     * A set, so the same message is reported once.
     */
    private final Set<String> errMsg = new HashSet<>();
    protected List<String> specifiedProcess = null;

    protected Set<RelaModel> relaModels = new HashSet<>(16);

    /**
     * 根据关联关系类型 获取对应的关联公司 以及持股比例等信息
     */
    private final HashMap<InvShareRelationInfo, RelaModel> relaTypeAndModelMap = new HashMap<>(16);

    /**
     * Lines keyed by template id, in insertion order.
     */
    protected LinkedHashMultimap<Long, InvCalcLine> calcPool;

    protected CalculateService calcService;

    protected List<DynamicObject> elims = new ArrayList<>();
    protected List<DynamicObject> elimEntries = new ArrayList<>();

    /**
     * Set to the number of heads actually saved.
     */
    private int generatCount = 0;
    private Set<Long> sucessesIds = new HashSet<>();
    /**
     * 借贷不平衡、已转为暂存的分录
     */
    private final Set<Long> noBlElimIds = new HashSet<>(16);

    protected List<DynamicObject> elimEntriesLinkMapping = new ArrayList<>();

    /**
     * Without sheets, the spread data of every template in scope is read from storage.
     */
    public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        this.templates = new ArrayList<>();
    }

    public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, List<DynamicObject> sheets) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, sheets);
        this.templates = new ArrayList<>();
    }

    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    public Tuple<Integer, Set<Long>, String> generate() {
        setProgress(0, ResManager.loadKDString("正在查询底稿对应模板分录配置。", "InvElimSpreadGenerateService_1", "fi-bcm-business"));
        // 获取对应模板分录配置信息
        this.buildInvElimTemplateModel();

        setProgress(20, ResManager.loadKDString("正在根据分录明细配置从底稿中取值。", "InvElimSpreadGenerateService_2", "fi-bcm-business"));
        initCalService();
        // 获取关联关系配置信息

        Map<Long, Set<InvShareRelationInfo>> temp2RelaInfos = this.buildRelatModel();

        // 按分录明细配置取数，构造分录明细行数据
        calculateExpression(temp2RelaInfos);

        setProgress(60, ResManager.loadKDString("正在构造分录明细和分录头。", "InvElimSpreadGenerateService_3", "fi-bcm-business"));
        this.buildElimRecord();

        setProgress(80, ResManager.loadKDString("正在删除历史分录。", "InvElimSpreadGenerateService_4", "fi-bcm-business"));
        // Deleting old entries and saving new ones share one new transaction. A failure in either
        // rolls back both.
        PlatUtil.executeWithTXNew(tx -> {
            // This must run first. Its result names templates whose history is locked, and
            // saveData skips those.
            Map<String, String> noNeedCreateSet = this.deleteOldData();

            setProgress(90, ResManager.loadKDString("正在保存新分录。", "InvElimSpreadGenerateService_5", "fi-bcm-business"));
            this.saveData(noNeedCreateSet);
        });
        // Returns the count of saved heads, the ids of templates that produced a head, and the
        // distinct messages joined by line breaks, or null when there were none.
        return Tuple.create(generatCount, sucessesIds, errMsg.isEmpty() ? null : Joiner.on("\n").join(errMsg));
    }

    private void initCalService() {
        CalContext calContext = new CalContext(ctx.getModelNum(), null, ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(), ctx.getUnitCurrency());
        calContext.setProperty("orgUnitId", this.ctx.getOrgUnitId());
        calContext.setProperty("orgUnitNumber", this.ctx.getOrgUnitNumber());
        this.calcService = new CalculateService(calContext);
    }

    private void buildInvElimTemplateModel() {
        Map<Long, String> tmp2spread = new HashMap<>(16);

        QFBuilder tempQF = new QFBuilder("model", QCP.equals, ctx.getModelId());
        tempQF.add("scenario", QCP.equals, this.ctx.getScenarioId());
        tempQF.add("year", QCP.equals, this.ctx.getFyId());
        tempQF.add("period", QCP.equals, this.ctx.getPeriodId());
        tempQF.add("entity.number", QCP.equals, this.ctx.getOrgUnitNumber());

        List<String> processes = this.getProcesses();
        tempQF.add("template.process.number", QCP.in, processes);
        // When sheets are passed in, their data is used as given and nothing is queried. Otherwise
        // every sheet of this model, scenario, year, period, org and process set is read.
        if (null != ctx.getSheets() && !ctx.getSheets().isEmpty())  {
            ctx.getSheets().forEach(p -> tmp2spread.put(p.getLong("template.id"), p.getString("data")));

        }else {

            try (DataSet ds = QueryServiceHelper.queryDataSet("buildInvElimTemplateModel", "bcm_invlimsheetentity", "data,template", tempQF.toArray(), null);) {
                ds.forEachRemaining(p -> tmp2spread.put(p.getLong("template"), p.getString("data")));
            }
        }
        Map<Object, DynamicObject> tempDyMap = BusinessDataServiceHelper.loadFromCache(tmp2spread.keySet().toArray(), "bcm_papertemplate");
        Map<String, List<DynamicObject>> tempGroupByProcess = tempDyMap.values().stream().collect(Collectors.groupingBy(k -> k.getString("process.number")));

        Table<Long, String, Integer> accountPos = HashBasedTable.create();
        QFBuilder tempLayoutQF = new QFBuilder("template", QCP.in, tempDyMap.keySet());
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsheetacclayout", "template,position,extdimid", tempLayoutQF.toArray(), null);) {

            ds.forEachRemaining(p -> {
                Point point = ExcelUtils.pos2Point(p.getString("position"));
                DynamicObject templateDy = tempDyMap.get(p.getLong("template"));
                if (templateDy != null) {
                    String spreadtype = templateDy.getString("spreadtype");
                    // Flow sheets store the account by column index (x); other sheets store it by
                    // row index (y).
                    accountPos.put(p.getLong("template"), p.getString("extdimid"), isFlowRow(spreadtype) ? point.x : point.y);
                }
            });

        }

        // Templates are added in process order, and that order carries through to lines, heads and
        // progress.
        for (String process : processes) {

            List<DynamicObject> tempByProcess = tempGroupByProcess.get(process);
            if (CollectionUtils.isEmpty(tempByProcess)) {
                continue;
            }

            Set<Long> tempIds = tempByProcess.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
            QFBuilder tempEntrysQF = new QFBuilder("sheettemplate", QCP.in, tempIds);
            // Only ids are queried here; the full entry configs are then loaded by those ids.
            DynamicObjectCollection entrys = QueryServiceHelper.query("bcm_invsheetttplentrys", "id,number,name", tempEntrysQF.toArray());

            Object[] idList = entrys.stream().map(id -> id.getLong("id")).toArray();
            DynamicObject[] sheetSet = BusinessDataServiceHelper.load(idList, BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys").getDynamicObjectType());

            Arrays.stream(sheetSet).forEach(dy -> {
                DynamicObject tmpDy = tempDyMap.get(dy.getLong("sheettemplate.id"));
                InvElimTemplateModel model = InvElimTemplateModel.trans2ModelFromSheetSet(dy);
                Pair relaType = Pair.onePair(dy.getLong("relationtype.categorized"), dy.getString("relationtype.number"));
                model.setRelaType(relaType);

                model.setProcess(tmpDy.getString("process.number"));
                model.setProperty("isFlowRow", isFlowRow(tmpDy.getString("spreadtype")));
                model.setProperty("data", tmp2spread.get(dy.getLong("sheettemplate.id")));
                model.setProperty("accountPos", accountPos.row(dy.getLong("sheettemplate.id")));
                model.setProperty("templateid", tmpDy.getLong("id"));
                model.setProperty("templatenumber", tmpDy.getString("number"));
                model.setProperty("tempstatus", tmpDy.getString("status"));
                model.setProperty("dataModel", tmpDy.getString("extdimid.number"));
                model.setProperty("groupId", tmpDy.getLong("group"));
                templates.add(model);
                // Counts one log unit per entry config; the log is updated once after all
                // processes.
                adjLog.addCount();
            });
        }
        adjLog.update();
    }

    public void setObserver(ObjIntConsumer<String> observer) {
        this.observer = observer;
    }

    public Set<String> getErrMsg() {
        return errMsg;
    }

    public GenerateContext getCtx() {
        return ctx;
    }

    /**
     * 行字段属性为2时代表时流量表
     */
    private boolean isFlowRow(String spreadtype) {
        return "2".equalsIgnoreCase(spreadtype);
    }

    private void calculateExpression(Map<Long, Set<InvShareRelationInfo>> temp2RelaInfos) {
        Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(this.ctx.getModelId());
        calcPool = LinkedHashMultimap.create();
        int precision = this.getCurrencyPrecision();
        Set<String> relaStrs = new HashSet<>(16);

        Map<String, List<InvElimTemplateModel>> dataModelGroup = templates.stream().collect(Collectors.groupingBy(model -> (String) model.getProperty("dataModel")));
        // If one number occurs twice, the first row wins.
        Map<String, DynamicObject> extendsModelByNum = QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.number,extendsgroup.id",
                new QFBuilder("model", QCP.equals, ctx.getModelId()).and("number", QCP.in, dataModelGroup.keySet()).toArray()).stream()
                .collect(Collectors.toMap(p -> p.getString("number"), p -> p, (v1, v2) -> v1));
        for (String dataModel : dataModelGroup.keySet()) {
            DynamicObject dataModelDy = extendsModelByNum.get(dataModel);
            // Templates whose data model is not found for this model get no lines and no progress
            // step.
            if (dataModelDy == null) {
                continue;
            }

            Map<Long, DynamicObject> extMems = InvExtDataServiceHelper.getSheetExtMemberByExtModel(ctx.getModelId(), dataModelDy.getLong("id"));

            List<InvElimTemplateModel> templateList = dataModelGroup.getOrDefault(dataModel, new ArrayList<>());
            EdQueryComInfo edQueryComInfo = new EdQueryComInfo(ctx.getModelShowNum(), dataModelDy.getString("extendsgroup.number"), dataModelDy.getString("number"));
            edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
            // 按情景、年、期间、组织过滤扩展数据
            edQueryComInfo.addDimFilter("Scenario", ctx.getScenariodNum());
            edQueryComInfo.addDimFilter("Year", ctx.getFyNum());
            edQueryComInfo.addDimFilter("Period", ctx.getPeriodNum());
            edQueryComInfo.addFilter("org", ctx.getOrgUnitNumber());

            // 查询数据。
            InvEDResultCellTable calValueTable = InvExtDataServiceHelper.getCalValueTable(edQueryComInfo);

            for (InvElimTemplateModel template : templateList) {
                relaStrs.clear();
                Set<InvShareRelationInfo> relationInfos = temp2RelaInfos.get(template.getTemplateId());

                for (InvShareRelationInfo relationInfo : relationInfos) {
                    // A relation applies to a template only if both its category and its relation
                    // type match the template's. They are compared as strings because the template
                    // pair holds the category as a Long.
                    if (!StringUtils.equals(String.valueOf(template.getRelaType().p1), String.valueOf(relationInfo.getCategorized()))
                            || !StringUtils.equals(String.valueOf(template.getRelaType().p2), String.valueOf(relationInfo.getRelationType()))) {
                        continue;
                    }

                    // Each category, type, holder and invested company combination is used once
                    // per template. The merge org is not part of this key. The set is cleared for
                    // every template.
                    if (!relaStrs.add(relationInfo.getCategorized() + "#"
                            + relationInfo.getRelationType() + "#"
                            + relationInfo.getShareholderNumber() + "#"
                            + relationInfo.getInvestedCompanyNumber())) {
                        continue;
                    }


                    //当前使用选中核算维度代替原本关联关系的核算维度，构建关联交易模型
                    RelaModel relaModel = relaTypeAndModelMap.computeIfAbsent(relationInfo, a -> {
                        RelaModel model = new RelaModel();
                        IDNumberTreeNode holderNode = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "InternalCompany", relationInfo.getShareholderNumber());
                        model.holdCompanyId = holderNode.getId();
                        model.holdCompanyNum = relationInfo.getShareholderNumber();
                        model.holdCompanyName = holderNode.getName();

                        IDNumberTreeNode investNode = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "Entity", relationInfo.getInvestedCompanyNumber());
                        model.invCompanyId = investNode.getId();
                        model.invCompanyNum = relationInfo.getInvestedCompanyNumber();
                        model.invCompanyName = investNode.getName();
                        model.mergeNum = relationInfo.getUnitOrgNumber();
                        model.mergeId = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "Entity", relationInfo.getUnitOrgNumber()).getId();
                        model.setRelationType(relationInfo.getRelationType());
                        model.setCategorized(relationInfo.getCategorized());
                        return model;
                    });
                    // The model is recorded before the template binding check. Its companies
                    // therefore still reach initMyOrICCompany in buildElimRecord.
                    relaModels.add(relaModel);

                    if (!checkBindTemplate(template, relaModel)) {
                        continue;
                    }
                    for (InvElimTemplateEntry entry : template.getEntries()) {
                        InvCalcLine line = new InvCalcLine();
                        line.entryId = entry.getEntryId();
                        line.relaModel = relaModel;
                        line.relaType = template.getRelaType();
                        line.entry = entry;
                        line.seq = entry.getSeq();
                        line.process = template.getProcess();
                        String relationType = relaModel.getRelationType();
                        String categorized = relaModel.getCategorized();

                        // Balance lines are queued without a value. Their value is set per group
                        // in buildElimRecord.
                        if (entry.isBalanceLine()) {
                            calcPool.put(template.getTemplateId(), line);
                            continue;
                        } else {
                            // For a normal line the rule expression holds the id of an extended
                            // member. A line whose member is not in this data model is skipped
                            // entirely.
                            DynamicObject extMemDy = extMems.get(LongUtil.toLong(entry.getRuleExpression()));
                            if (extMemDy == null) {
                                continue;
                            }
                            Pair<Long, Object> valuePair = calValueTable.getValuePair(new ExtendExtUniqueKey(extMemDy.getString("number"), ctx.getOrgUnitNumber(),
                                    relaModel.getMergeNum(), relaModel.holdCompanyNum, relaModel.invCompanyNum, relationType, categorized));
                            Long elimEntryId;
                            Object value;
                            // A missing cell, or a cell whose value is an exception, yields zero
                            // with no source entry id.
                            if (valuePair == null) {
                                elimEntryId = null;
                                value = BigDecimal.ZERO;
                            } else {
                                value = valuePair.p2;
                                elimEntryId = valuePair.p1;
                                if (value instanceof Exception) {
                                    value = BigDecimal.ZERO;
                                }
                            }
                            line.value = InvestUtils.convertToBigDecimal(value);

                            // 取科目精度
                            String accountNumber = line.getEntry().getAcct();
                            // The account's own scale takes precedence over the currency
                            // precision. Example: 12.345 at scale 2 becomes 12.35 with HALF_UP.
                            int lineScale = precision;
                            if (accountScale.get(accountNumber) != null) {
                                lineScale = accountScale.get(accountNumber);
                            }
                            line.value = line.value != null ? line.value.setScale(lineScale, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                            line.elimEntryId = elimEntryId;
                            calcPool.put(template.getTemplateId(), line);
                        }
                    }
                }
                // The spread data, flow flag and account positions are cleared once this
                // template's lines are built.
                template.clearProperty("data");
                template.clearProperty("isFlowRow");
                template.clearProperty("accountPos");
                incrementProgress(String.format(ResManager.loadKDString("分录【%1$s %2$s】明细行完成取数。", "InvElimSpreadGenerateService_6", "fi-bcm-business"),
                        template.getNumber(), template.getName()));
            }
        }
    }

    /**
     * Collects, per template, the relation keys found in its spread. It then loads investment
     * relations and stock-ratio change types so their models are in the map before the lines are
     * calculated.
     */
    private Map<Long, Set<InvShareRelationInfo>> buildRelatModel() {
        Map<Long, Set<InvShareRelationInfo>> temp2RelaInfo = new HashMap<>(16);
        // 统计所有的合并组织/投资公司/被投资公司
        Set<String> mergeSet = new HashSet<>();
        Set<String> holderSet = new HashSet<>();
        Set<String> investSet = new HashSet<>();

        for (InvElimTemplateModel template : templates) {
            ExtendExtUniqueKeyTable uniqueKeyTable = InvExtDataSpreadServiceHelper.collectExtDataUniqueKey(template.getTemplateId(), this.ctx.getOrgUnitNumber(),
                    template.getSpreadManger(), null);
            temp2RelaInfo.put(template.getTemplateId(), uniqueKeyTable.getRelaInfoSet());
            for (InvShareRelationInfo relationInfo : uniqueKeyTable.getRelaInfoSet()) {
                mergeSet.add(relationInfo.getUnitOrgNumber());
                holderSet.add(relationInfo.getShareholderNumber());
                investSet.add(relationInfo.getInvestedCompanyNumber());
            }
        }
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, ctx.getModelId());
        qf.add("scenario", QCP.equals, ctx.getScenarioId());
        qf.add("year", QCP.equals, ctx.getFyId());
        qf.add("period", QCP.equals, ctx.getPeriodId());
        // Only relations not flagged as deleted.
        qf.add("isdelete", QCP.equals, "0");
        // Each of the three number sets is matched on its own, so any stored relation whose merge
        // org, holder and invested company each appear somewhere in the sets is loaded.
        qf.add("orgunit.number", QCP.in, mergeSet);
        qf.add("shareholder.number", QCP.in, holderSet);
        qf.add("investeecompany.number", QCP.in, investSet);
        //获取关联关系数据
        BusinessDataServiceHelper.loadFromCache("bcm_invrelation", qf.toArray()).values().forEach(rela -> buildRelaModel(InvRelationTypeConstant.CatalogEnum.relation, rela));

        //获取股比变动数据
        Long selectedBaseOrgId = TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId());
        InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                Lists.newArrayList("0"), selectedBaseOrgId, InvDynamicStockRatioConstant.getSelectFields()).forEach(rela -> buildRelaModel(InvRelationTypeConstant.CatalogEnum.change_type, rela));

        return temp2RelaInfo;
    }

    /**
     * 构造 投资关系以及股比变动类型数据模型
     *
     * @param relation 业务类型
     * @param rela     投资|变动数据
     */
    private void buildRelaModel(InvRelationTypeConstant.CatalogEnum relation, DynamicObject rela) {
        RelaModel model = new RelaModel();
        model.holdCompanyId = rela.getLong("shareholder_id");
        model.holdCompanyNum = rela.getString("shareholder.number");
        model.holdCompanyName = rela.getString("shareholder.name");

        model.invCompanyId = rela.getLong("investeecompany_id");
        model.invCompanyNum = rela.getString("investeecompany.number");
        model.invCompanyName = rela.getString("investeecompany.name");

        if (InvRelationTypeConstant.CatalogEnum.relation == relation) {
            model.mergeNum = rela.getString("orgunit.number");
            model.mergeId = rela.getLong("orgunit.id");

            model.setRelationType(rela.getString("invrelatype"));
            model.put("isUsedInvRule", rela.getBoolean("isusedinvrule"));
            model.put("isConfirmedInv", rela.getBoolean("isconfirmed"));
            model.put("minConfirmScale", rela.getBigDecimal("minconfirmscale"));
        } else {
            model.mergeNum = rela.getString("merge.number");
            model.mergeId = rela.getLong("merge.id");
            model.setRelationType(rela.getString("invchangetype.number"));
        }

        model.setCategorized(relation.getCode());

        rela.getDynamicObjectCollection("effecttemp").forEach(e -> {
            // Only applicable-template rows of the entry-config type are kept, and rows marked not
            // applicable are left out.
            if (!PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode().equals(e.getString("isexcept")) && "bcm_invsheetttplentrys".equals(e.getString("temtype"))) {
                model.dispenseTmpls.add(e);
            }
        });

        // The key includes the current org number. This is the same key shape calculateExpression
        // looks up, so lookups only hit models built for this org.
        relaTypeAndModelMap.put(new InvShareRelationInfo(ctx.getOrgUnitNumber(), model.getMergeNum(),
                        model.getHoldCompanyNum(), model.getInvCompanyNum(), model.getRelationType(), model.getCategorized()),
                model);
    }

    /**
     * 校验底稿模板是否满足生成分录条件
     *
     * @param template 底稿模板
     * @param relaModel 关联关系模型
     * @return {@link Boolean}
     */
    private boolean checkBindTemplate(InvElimTemplateModel template, RelaModel relaModel) {
        // Template references that read as 0, meaning no template was set, are ignored.
        Set<Long> dispenseTmplIds = relaModel.getDispenseTmpls().stream().map(p -> p.getLong("temp.id")).collect(Collectors.toSet());
        dispenseTmplIds.remove(0L);

        // Applicable templates are listed but this one is not among them.
        if (!dispenseTmplIds.isEmpty() && !dispenseTmplIds.contains(template.getTemplateId())) {
            // 有配置模板 但是与当前模版不匹配
            return false;
        }

        //未配置适用模板时，仅关联的模板不生成分录
        if (dispenseTmplIds.isEmpty()) {
            boolean isOnlyLinked = template.isOnlyLinked();
            if (isOnlyLinked) {
                return false;
            }
        }
        return true;
    }

    private void buildElimRecord() {
        Set<String> companyNums = new HashSet<>();
        relaModels.forEach(r-> {
            companyNums.add(r.holdCompanyNum);
            companyNums.add(r.invCompanyNum);
        });
        ctx.initMyOrICCompany(companyNums);


        int groupNum = 0;
        InvCalcLine balanceLine = null;
        BigDecimal debitSum = BigDecimal.ZERO;
        BigDecimal creditSum = BigDecimal.ZERO;
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();

        Map<Long, List<DynamicObject>> groupElimEntries = new HashMap<>(100);

        Set<Long> tempIds = templates.stream().map(InvElimTemplateModel::getTemplateId).collect(Collectors.toSet());
        Set<Long> noNeedCreateTemplate = collectNoNeedCreateTemplate(tempIds);

        for (InvElimTemplateModel template : templates) {
            Collection<InvCalcLine> entries = calcPool.get(template.getTemplateId());

            // Disabled templates, templates with no lines, and templates with manually edited
            // entries are each reported and skipped without a head.
            if (!template.getProperty("tempstatus").equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())) {
                errMsg.add(String.format(ResManager.loadKDString("%s模板已禁用,无法生成分录。", "InvElimSpreadGenerateService_18", "fi-bcm-business"), template.getNumber()));
                continue;
            }
            if (entries.isEmpty()) {
                errMsg.add(String.format(ResManager.loadKDString("%s模板分录设置无可用明细行,无法生成分录，可能原因为：1.没配置 2.开启了仅关联但是股比未关联 3.无有效股比对。", "InvElimSpreadGenerateService_19", "fi-bcm-business"), template.getNumber()));
                continue;
            }

            if (noNeedCreateTemplate.contains(template.getTemplateId())) {
                errMsg.add(String.format(ResManager.loadKDString("%s模板分录设置已经存在手工修改的分录，无法生成分录。", "InvElimSpreadGenerateService_20", "fi-bcm-business"), template.getNumber()));
                continue;
            }

            // Lines are grouped by org, merge org, holder, invested company, relation type and
            // category. A LinkedHashMap keeps the calcPool insertion order, which makes group
            // numbers follow the order in which relations were met.
            Map<String, List<InvCalcLine>> groupByCal = entries.stream()
                    .collect(Collectors.groupingBy(line -> packRelaKey(ctx.getOrgUnitNumber(), line.relaModel.mergeNum, line.relaModel.holdCompanyNum, line.relaModel.getRelationType(),
                            line.relaModel.getCategorized(), line.relaModel.invCompanyNum), LinkedHashMap::new, Collectors.toList()));
            DynamicObject elim = this.genInvElimHeadDyna(template);
            this.elims.add(elim);
            for (Map.Entry<String, List<InvCalcLine>> group : groupByCal.entrySet()) {
                List<InvCalcLine> groupCals = group.getValue();
                // Group numbers count from 1 within one template and are reset after the template
                // is done. They are passed to each entry as a string.
                groupNum++;
                for (InvCalcLine line : groupCals) {
                    if (line.entry.isBalanceLine()) {
                        balanceLine = line;
                        continue;
                    }

                    // Because && binds tighter than ||, this reads as "value is null, or value is
                    // zero while not in debug mode". Zero lines are dropped in normal runs but
                    // kept in debug mode so every configured line shows up.
                    if (line.value == null || BCMConstant.Zero.compareTo(line.value) == 0 && !isDebugModel) {
                        continue;
                    }

                    DynamicObject entry = this.genInvElimEntryDyna(elim, line, template, groupNum);
                    if (entry != null) {
                        groupElimEntries.computeIfAbsent(elim.getLong("id"), e -> new ArrayList<>(16)).add(entry);
                        // dc 0 is the debit side; any other value counts as credit.
                        if (line.entry.getDc() == 0) {
                            debitSum = debitSum.add(line.value);
                        } else {
                            creditSum = creditSum.add(line.value);
                        }

                        Long elimEntryId = line.elimEntryId;
                        // A mapping row is written only when the value came from an extended-data
                        // entry that has an id. Zero defaults carry no id.
                        if (ObjectUtils.isNotEmpty(elimEntryId)) {
                            this.elimEntriesLinkMapping.add(this.genInvElimEntriesLickMapping(ctx.getModelId(), entry, elim, elimEntryId));
                        }
                    }
                }

                // Credit minus debit over this relation group only. Example: debits 100 and
                // credits 60 give -40.
                BigDecimal balanceValue = creditSum.subtract(debitSum);
                if (balanceLine == null) {
                    // With no balance line, a template of balance type that does not net to zero
                    // is not rejected. Its head is set to temp-save and its id is recorded, so
                    // saveData leaves it out of the sync. One unbalanced group marks the whole
                    // head.
                    if (template.getBalanceType() == BalanceTypeEnum.BALANCE && BCMConstant.Zero.compareTo(balanceValue) != 0) {
                        elim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                        noBlElimIds.add(elim.getLong("id"));
                    }
                } else if (isDebugModel || BCMConstant.Zero.compareTo(balanceValue) != 0) {

                    // The balance line takes the gap on its own side. With debits 100 and credits
                    // 60, a debit balance line (dc 0) gets -40 and a credit one gets 40, so both
                    // sides end at 60 or at 100.
                    balanceLine.value = balanceLine.entry.getDc() == 0 ? balanceValue : balanceValue.negate();
                    DynamicObject entry = this.genInvElimEntryDyna(elim, balanceLine, template, groupNum);
                    if (entry != null && elim != null) {
                        groupElimEntries.computeIfAbsent(elim.getLong("id"), e -> new ArrayList<>(16)).add(entry);
                    }
                }

                // The sums and the balance line are reset for each group, so every relation group
                // must balance on its own.
                debitSum = BigDecimal.ZERO;
                creditSum = BigDecimal.ZERO;
                balanceLine = null;
            }
            groupNum = 0;
            incrementProgress(String.format(ResManager.loadKDString("分录【%1$s %2$s】明细行完成构造。", "InvElimSpreadGenerateService_7", "fi-bcm-business"),
                    template.getNumber(), template.getName()));
        }

        // Heads without any entry are dropped here. For the rest, entries move from the per-head
        // map into elimEntries, and the head's belonging orgs and entry sequence are filled in
        // from them.
        elims.removeIf(elim -> {
            List<DynamicObject> tempResult = groupElimEntries.remove(elim.getLong("id"));
            if (null == tempResult || tempResult.isEmpty()) {
                return true;
            }
            AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(elim, tempResult, false);
            AdjustConvertUtil.resetSeq(tempResult);
            this.elimEntries.addAll(tempResult);
            tempResult.clear();
            return false;
        });
        // Numbers are assigned only to heads that survived the filter above.
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", elims);

    }

    /**
     * 忽略已经有权益底稿分录来源 但是存在人工修改的模板
     */
    private Set<Long> collectNoNeedCreateTemplate(Set<Long> tempPks) {
        HashSet<Long> noNeedCreateTemplate = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(tempPks)) {
            QFilter auditQf = new QFilter("entrysource", QCP.equals, EntrySourceEnum.INVSHEETCREATE.getValue() + "")
                    .and(new QFilter("adjust.sourcetype", QCP.equals, ElimRptAdjSourceTypeEnum.MANUAL.getValue() + ""))
                    .and(new QFilter("adjust.entity.number", QCP.equals, this.ctx.getOrgUnitNumber()))
                    .and(new QFilter("adjust.checkrecord", QCP.in, tempPks));
            Map<Long, Set<Object>> adjustMap = AdjustmentServiceHelper.collectAdjust(this.ctx.getModelId(), this.ctx.getScenarioId(),
                    this.ctx.getFyId(), this.ctx.getPeriodId(), null, auditQf);

            Set<Long> adjustIdSet = new HashSet<>(16);
            // Adjustment ids come back as Objects and are cast to Long.
            adjustMap.values().forEach(set -> set.stream().forEach(id -> adjustIdSet.add((Long) id)));
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryNoCreateInvAdj", "bcm_rptadjust", "id,extendfrom,process,checkrecord", new QFilter("id", QCP.in, adjustIdSet).toArray(), null)) {
                ds.forEachRemaining(row -> {
                    String checkrecord = row.getString("checkrecord");
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(checkrecord)) {
                        noNeedCreateTemplate.add(LongUtil.toLong(checkrecord));
                    }
                });
            }
        }
        return noNeedCreateTemplate;
    }

    Map<Long, String> tempPk2NumMap = new HashMap<>(16);

    /**
     * 先查,再删除
     */
    private Map<String, String> deleteOldData() {

        QFBuilder tempQF = new QFBuilder("model", QCP.equals, ctx.getModelId());
        tempQF.and("scenario", QCP.equals, ctx.getScenarioId());
        tempQF.and("year", QCP.equals, ctx.getFyId());
        tempQF.and("period", QCP.equals, ctx.getPeriodId());
        tempQF.and("entity.number", QCP.equals, ctx.getOrgUnitNumber());
        tempQF.and("process", QCP.in, getProcesses());
        tempQF.and("sourcetype", QCP.equals, Integer.toString(ElimRptAdjSourceTypeEnum.SHEETINV.getValue()));
        List<Long> pks = new ArrayList<>(16);

        Map<Long, String> extendfromMap = new HashMap<>(16);
        // 指定底稿时仅处理对应模板的历史分录
        if (!CollectionUtil.isEmpty(ctx.getSheets())) {
            tempQF.and("extend", QCP.in, ctx.getSheets().stream().map(template -> template.getLong("template.id")).collect(Collectors.toSet()));
        }
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(Arrays.asList("id",
                "sourcetype",
                "extend",
                "extendfrom",
                "status",
                "linkagelinksource"), tempQF, null, -1);) {

            ds.forEachRemaining(entry -> {
                pks.add(entry.getLong("id"));
                if (RptAdjustStatusEnum.AUDIT.status().equals(entry.getString("status"))) {
                    extendfromMap.put(entry.getLong("id"), entry.getString("extendfrom"));
                }
            });
        }

        Map<String, String> noNeedCreateSet = new HashMap<>(16);
        if (!pks.isEmpty()) {
            Map<Long, HashBasedTable<Long, Long, List<String>>> delLockScope = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(
                    ResManager.loadKDString("权益底稿-生成分录接口（删除历史分录）", "InvElimSpreadGenerateService_9", "fi-bcm-business"), this.ctx, extendfromMap.keySet(), null);
            // A copy is iterated because kept heads are removed from pks inside the loop.
            for (Long adjustId : new ArrayList<>(pks)) {
                HashBasedTable<Long, Long, List<String>> detailTable = delLockScope.get(adjustId);
                String extendFrom = extendfromMap.get(adjustId);
                // Unaudited heads, and heads with no lock result, stay in pks and are deleted.
                if (detailTable == null || extendFrom == null) {
                    continue;
                }
                pks.remove(adjustId);
                // A row for the head itself means the head is locked. Otherwise the lock came from
                // a linked or associated adjustment, and all locked scopes are listed.
                if (detailTable.containsRow(adjustId)) {
                    noNeedCreateSet.put(extendFrom, String.format(ResManager.loadKDString("模板%1$s[%2$s]", "InvElimSpreadGenerateService_10", "fi-bcm-business"),
                            extendFrom, detailTable.row(adjustId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                } else {
                    noNeedCreateSet.put(extendFrom, String.format(ResManager.loadKDString("模板(联动/关联)%1$s[%2$s]", "InvElimSpreadGenerateService_11", "fi-bcm-business"),
                            extendFrom, detailTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                }
            }
            if (!noNeedCreateSet.isEmpty()) {
                errMsg.add(String.format(ResManager.loadKDString("以下底稿分录设置%s对应的历史分录已经分阶段数据锁定，无法打回", "InvElimSpreadGenerateService_17", "fi-bcm-business"), noNeedCreateSet.values()));
            }

            AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimSpreadGenerateService.deleteOldData", ctx.getModelId(),
                    ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), pks);
        }
        return noNeedCreateSet;
    }

    /**
     * Heads whose extendfrom matches locked history are not saved, so a locked template and org
     * pair is never generated twice. Entries are saved only when their head is saved.
     */
    private void saveData(Map<String, String> noNeedCreateSet) {
        List<Long> allElimIds = new ArrayList<>(elims.size());
        List<Long> autoCreateAdjust = new ArrayList<>(elims.size());
        this.elims.removeIf(elim -> {
            if (noNeedCreateSet.containsKey(elim.getString("extendfrom"))) {
                return true;
            }
            if (InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST.getValue().equals(elim.getString("linkcreatetype"))) {
                autoCreateAdjust.add(elim.getLong("id"));
            }
            allElimIds.add(elim.getLong("id"));
            // "extend" holds the template id, so the success set lists templates, not heads.
            sucessesIds.add((Long) elim.get("extend"));
            return false;
        });

        if (!elims.isEmpty()) {
            generatCount = elims.size();
            SaveServiceHelper.save(elims.toArray(new DynamicObject[0]));
        }
        elimEntries.removeIf(e -> !allElimIds.contains(DynUtils.getBaseId("saveData", e, "adjust")));
        if (!this.elimEntries.isEmpty()) {
            SaveServiceHelper.save(this.elimEntries.toArray(new DynamicObject[0]));
        }
        //联动生成 联动调整
        Map<Long, Long> sourceId2LinkageIdMap = Collections.emptyMap();
        if (!autoCreateAdjust.isEmpty()) {
            // Auto-linkage adjustments are built after the heads and entries are saved. Their
            // entries are appended to elimEntries, so the lock check below covers them too.
            LinkageDataCollector linkageDataCollector = LinkageMappingService.newObject(autoCreateAdjust, EntrySourceEnum.INVLINKAGECREATE).buildAutoElimLinkage();
            sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();

            this.elimEntries.addAll(linkageDataCollector.getCreateLinkageDatas());
            if (linkageDataCollector.getRetainHistoryLinkDatas() != null) {
                this.elimEntries.addAll(Arrays.asList(linkageDataCollector.getRetainHistoryLinkDatas()));
            }
        }

        this.elimEntriesLinkMapping.removeIf(m -> !allElimIds.contains(DynUtils.getBaseId("saveData", m, "elim")));
        if (!this.elimEntriesLinkMapping.isEmpty()) {
            SaveServiceHelper.save(this.elimEntriesLinkMapping.toArray(new DynamicObject[0]));
        }

        // The lock check runs on the new entries, linkage entries included. The result is keyed by
        // head or linkage id.
        HashBasedTable<Long, Long, List<String>> newLockScope = AdjustOperationHelper
                .batchCheckOlapDataLock(ResManager.loadKDString("权益底稿-生成分录接口（生成新分录）", "InvElimSpreadGenerateService_13", "fi-bcm-business"), ctx, elimEntries, null);
        Set<DynamicObject> toSaveStatusSet = new HashSet<>(16);
        Long linkId = 0L;
        Set<String> lockExtendfromSet = new HashSet<>(16);
        for (DynamicObject elim : elims) {
            Long elimId = elim.getLong("id");
            linkId = sourceId2LinkageIdMap.getOrDefault(elimId, 0L);
            // Unbalanced heads are taken out of the sync before their linkage id could be added,
            // so neither of them is synced.
            if (noBlElimIds.contains(elimId)) {
                allElimIds.remove(elimId);
                continue;
            }
            // A lock on the head, or on its linkage, downgrades the head to saved status and keeps
            // it out of the sync.
            if (newLockScope.containsRow(elimId)) {
                elim.set("status", RptAdjustStatusEnum.SAVE.status());
                toSaveStatusSet.add(elim);
                allElimIds.remove(elimId);
                lockExtendfromSet.add(String.format(ResManager.loadKDString("模板%1$s[%2$s]", "InvElimSpreadGenerateService_10", "fi-bcm-business"), elim.getString("extendfrom"), newLockScope.row(elimId).values().stream().flatMap(List::stream).collect(Collectors.toSet())));
            } else if (newLockScope.containsRow(linkId)) {
                elim.set("status", RptAdjustStatusEnum.SAVE.status());
                toSaveStatusSet.add(elim);
                allElimIds.remove(elimId);
                lockExtendfromSet.add(String.format(ResManager.loadKDString("模板(联动)%1$s[%2$s]", "InvElimSpreadGenerateService_14", "fi-bcm-business"), elim.getString("extendfrom"), newLockScope.row(linkId).values().stream().flatMap(List::stream).collect(Collectors.toSet())));
            } else if (LongUtil.isvalidLong(linkId)){
                allElimIds.add(linkId);
            }
        }
        if (!lockExtendfromSet.isEmpty()) {
            this.errMsg.add(String.format(ResManager.loadKDString("存在分录数据已经分阶段锁定，已自动转为保存，如下所示 : %s", "InvElimSpreadGenerateService_16", "fi-bcm-business"), String.join(",", lockExtendfromSet)));
        }
        if (!toSaveStatusSet.isEmpty()) {
            SaveServiceHelper.update(toSaveStatusSet.toArray(new DynamicObject[0]));
        }
        if (!allElimIds.isEmpty()) {
            // Only heads left in the list, plus their unlocked linkages, are synced.
            AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), allElimIds,true);
        }
    }

    /**
     * 从 方案-币别维度设置中获取当前币别的精度，未设置时默认为2
     */
    private int getCurrencyPrecision() {
        String selectFields = "scaleentry.scale as scale";

        QFilter modelFilter = new QFilter("model.id", QCP.equals, this.ctx.getModelId());
        QFilter scenarioFilter = new QFilter("id", QCP.equals, this.ctx.getScenarioId());
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", QCP.equals, this.ctx.getUnitCurrency());
        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter};

        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj != null && dimObj.get("scale") != null){
            return dimObj.getInt("scale");
        } else {
            return 2;
        }
    }

    /**
     * A specified list is returned as a copy. Otherwise every elimination process of the model is
     * flattened and "ERAdj" is added.
     */
    private List<String> getProcesses() {
        if (this.specifiedProcess != null) {
            return new ArrayList<>(this.specifiedProcess);
        } else {

            List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(this.ctx.getModelId());
            List<String> process = new ArrayList<>(10);
            elimProcess.forEach(process::addAll);
            process.add("ERAdj");

            return process;
        }
    }

    private DynamicObject genInvElimHeadDyna(InvElimTemplateModel template) {
        DynamicObject elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
        elim.set("journaltype", template.getJournaltype());
        elim.set("sourcetype", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
        elim.set("extend", template.getProperty("templateid"));
        // Example: template "T01" for org "ORG1" gives "T01(ORG1)". saveData matches locked
        // history by this string.
        elim.set("extendfrom", template.getNumber() + "(" + ctx.getOrgUnitNumber() + ")");
        return elim;
    }


    private DynamicObject genInvElimEntryDyna(DynamicObject elim, InvCalcLine line, InvElimTemplateModel template, int groupNumber) {
        DynamicObject entry = InvElimRecorderGenHelper.genInvElimEntryDyna(this.ctx, line, template, elim, 0, String.valueOf(groupNumber));
        if (entry != null) {
            entry.set("entrysource", 0);
            if (entry.get("entity") != null) {
                // The merge org is set to the head's entity only when the entry has an entity.
                entry.set("merge", elim.get("entity"));
            }
            return entry;
        }
        return null;
    }

    public static String packRelaKey(String belongOrg, String mergeNum, String holder,
                                     String relationType, String categorized, String invest) {
        // The joined order differs from the parameter order: invest comes before relation type.
        // Example: "O->M->H->I->R->C".
        StringJoiner joiner = new StringJoiner("->");
        joiner.add(belongOrg).add(mergeNum).add(holder).add(invest).add(relationType).add(categorized);
        return joiner.toString();
    }

    /**
     * A cell without a category is set to the investment-relation category, and the value is
     * stored back on the cell.
     */
    public static String getCategorized(Cell rltCell) {
        if (rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName()) == null) {
            rltCell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(), InvRelationTypeConstant.CatalogEnum.relation.getCode());
        }
        return (String) rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
    }

    /**
     * 保存分录关联映射表
     *
     */
    protected DynamicObject genInvElimEntriesLickMapping(long modelId, DynamicObject entry, DynamicObject elim, Long elimEntryId) {
        DynamicObject linkadjust = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
        linkadjust.set("model", modelId);
        linkadjust.set("elim", elim);
        linkadjust.set("linkid", elimEntryId);
        linkadjust.set("elimentry", entry);
        linkadjust.set("biztype", "1");
        return linkadjust;
    }

    private void setProgress(int progress, String progressMsg) {
        this.progress = progress;
        if (this.observer == null) {
            return;
        }
        this.observer.accept(progressMsg, progress);
    }

    private void incrementProgress(String progressMsg) {
        // Each template adds an equal share of 30 points, using integer division. Example: 4
        // templates add 7 each, and more than 30 templates add 0. The method is called only inside
        // loops over templates, so the size is not zero there.
        int newProgress = this.progress + (30 / this.templates.size());
        this.setProgress(newProgress, progressMsg);
    }
}
