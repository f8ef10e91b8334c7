/*
 * Generates equity elimination working papers (bcm_invlimsheetentity records) for one model,
 * scenario, year, period and org node, and removes the ones a previous run generated.
 * generatePaper takes a distributed lock on the node and collects the distributed templates. In
 * mode 1 these come from the node itself; in mode 2 they come from the parents of the node's
 * descendants. It filters the templates, preloads their relation types, consolidation schemes and
 * rule assignments, then calls deletePaperNormal before buildPaper runs in a new transaction.
 * deletePaperNormal relies on a fixed call order: collectDelSheet fills invLimSheets and the
 * pending-delete sets, which the later collect steps and deletePaperAndEntry read. buildPaper
 * expands each template by the investment and change relations, runs rules and formulas, saves
 * extended data and the sheet, and returns a count plus any lock messages gathered in errMsg.
 */
package kd.fi.bcm.business.invest.sheet;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSpreadServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKeyTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.sheet.formula.InvFormulaParam;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.invest.sheet.log.InvLimSheetLogServer;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 股权底稿生成服务类
 */
public class InvElimPaperGenerateService {
    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);
    /**
     * Field key used to read and write member and template numbers, both on DynamicObjects and on
     * cell user objects.
     */
    public final static String NUMBER = "number";
    /**
     * Receives async success or failure logs for the whole run and a record for each extended-data
     * row marked for removal.
     */
    private final IInvLimSheetLogServer logServer;
    /**
     * User-facing messages, such as audited entries that could not be removed because their data
     * is locked; clear() empties it and buildPaper returns it as the second element of its result.
     */
    private Set<String> errMsg = new HashSet<>();

    /**
     * Holds the ids and numbers of model, scenario, year, period and org unit, built once in the
     * constructor and read by every query here.
     */
    protected GenerateContext ctx;
    /**
     * 要删的底稿
     */
    private final Set<Long> delSheetPks = new HashSet<>(16);
    /**
     * 底稿对应的单据被抵销
     */
    private final Set<Long> delEntryPks = new HashSet<>(16);
    /**
     * 抵销生成的数据要删除
     */
    private final Set<Long> delExtendDataPKs = new HashSet<>(16);

    /**
     * Templates that survived fliterTemplate in the last generatePaper call; buildPaper walks them
     * through templateGroupByProcess.
     */
    List<DynamicObject> needCreateTemps;
    /**
     * Sheets queried by collectDelSheet; collectTempModelAccRelation iterates them, so
     * collectDelSheet must run first or this is still null.
     */
    DynamicObjectCollection invLimSheets;
    /**
     * When non-null, getProcesses keeps only these process numbers; an empty list leaves no
     * processes, so buildPaper returns zero sheets.
     */
    private List<String> specifiedProcess = null;
    /**
     * Template group id to rule allocations flagged to run on open, filled in generatePaper and
     * read by execBizRule.
     */
    private Map<Long, List<DynamicObject>> templateRuleWhenOpenGroup;
    /**
     * Template group id to rule allocations with neither the open nor the save flag set, run after
     * formulas in buildPaper.
     */
    private Map<Long, List<DynamicObject>> templateRuleByManualGroup;
    /**
     * Process number to templates; templates without a process number are left out and never
     * generated.
     */
    private Map<String, List<DynamicObject>> templateGroupByProcess;
    /**
     * Template id to its invrelationtype entries in the template's own order; floatOrderResort
     * uses that order as the relation-type sort rank.
     */
    private Map<Long, List<DynamicObject>> temp2RelationType;
    /**
     * Template id to its relacslscheme entries, used in mode 2 to find consolidation roots.
     */
    private Map<Long, List<DynamicObject>> temp2CslMap;
    /**
     * Template number to the merge-org numbers it was distributed to. In mode 2 buildPaper removes
     * each merge org from this set once that org's relations have been added, so no org
     * contributes twice to one template.
     */
    private Map<String, Set<String>> temp2MergeMap = new HashMap<>(16);
    /**
     * Sheet ids passed to the last deletePaperNormal call; getOrgUnitNumbers reads them when the
     * context org could not be resolved.
     */
    private Collection<Long> paper2DeleteIds;
    /**
     * Template numbers that restrict generation and deletion, applied only when isInvestGenWay is
     * false and the set is non-empty.
     */
    private Set<String> templateList;
    /**
     * True by default: templates with no relations are skipped and templateList is ignored. False:
     * such templates are still saved as empty sheets, and templateList filters templates and
     * sheets.
     */
    private Boolean isInvestGenWay = true;
    /**
     * 1 by default, meaning single-org generation over the merge-control processes. 2 means
     * merge-node generation over the ERAdj and RAdj processes, using relations held by the parents
     * of the node's descendants.
     */
    private int elimTemplateType = 1;
    /**
     * User-object keys cleared on sheets saved without relations, together with NEWDATA.
     */
    public static final String NEWDATA_2_0 = "NEWDATA_2.0";
    public static final String NEWDATA = "NEWDATA";

    public Set<String> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(Set<String> templateList) {
        this.templateList = templateList;
    }

    public void setInvestGenWay(Boolean investGenWay) {
        isInvestGenWay = investGenWay;
    }

    public void setElimTemplateType(int elimTemplateType) {
        this.elimTemplateType = elimTemplateType;
    }

    /**
     * Spread layout type of a template's sheet, used to build InvPaperSheetIteratorService so it
     * walks the right axis cells.
     */
    public static String getSpreadType(Sheet sheet, long templateId) {
        return InvExtDataSpreadServiceHelper.getSpreadType(sheet, templateId);
    }

    /**
     * Number of sheets marked for deletion by the last collectDelSheet, counted before any of them
     * are actually deleted.
     */
    public int delSheetCount() {
        return delSheetPks.size();
    }

    /**
     * Number of adjustment entries still marked for removal; after deletePaperAndEntryFilter this
     * excludes audited entries whose data is locked.
     */
    public int delEntryCount() {
        return delEntryPks.size();
    }

    /**
     * Creates its own log server for the given operation type, scoped to the same context.
     */
    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId,
                                       Long unitId, InvLimSheetLogConstant.Operation operationType) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        this.logServer = InvLimSheetLogServer.buildInvLimSheetLogServer(
                modelId, scenarioId, fyId, periodId, unitId, operationType);
    }

    /**
     * Lets a caller share one log server, so several services write into the same log.
     */
    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId,
                                       Long unitId, IInvLimSheetLogServer logServer) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        this.logServer = logServer;
    }

    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /**
     * Mode 2 always starts from ERAdj and RAdj; otherwise the unit elimination process lists of
     * the model are flattened in the order returned. retainAll keeps that order while dropping
     * processes not in specifiedProcess.
     */
    private List<String> getProcesses() {
        List<String> processList = new ArrayList<>();
        if (this.elimTemplateType == 2) {
            processList.add("ERAdj");
            processList.add("RAdj");
        } else {
            MergeControlHelper.getUnitElimProcesses(ctx.getModelId()).forEach(processList::addAll);
        }
        if (this.specifiedProcess != null) {
            processList.retainAll(this.specifiedProcess);
        }
        return processList;
    }

    /**
     * Returns a pair of sheet count and message. It returns 0 with a message when another run
     * holds the lock for this node, and -1 with null when the model has no INVELIM template
     * catalog. Otherwise it returns whatever buildPaper returns; an exception inside the
     * generation transaction rolls it back, logs a failure and is rethrown.
     */
    public Pair<Integer, String> generatePaper() {
        String showNumber = ctx.getModelShowNum();
        String scenario = ctx.getScenariodNum();
        String year = ctx.getFyNum();
        String period = ctx.getPeriodNum();
        String orgUnit = ctx.getOrgUnitNumber();
        // Resets the pending-delete sets and errMsg left by an earlier call on this instance, so
        // the counts and messages cover only this run.
        clear();
        // The lock key is built from the model, scenario, year, period and org numbers, so only
        // generation of the same node is serialised; tryLock does not wait, and a busy lock
        // returns at once.
        try (final DLock lock = DLock.create(InvSheetConstant.lockKey(showNumber, scenario, year, period, orgUnit))) {
            if (!lock.tryLock()) {
                return Pair.onePair(0, ResManager.loadKDString("该节点权益底稿正在生成，请勿重复点击。", "InvElimPaperGenerateService_1", "fi-bcm-business", new Object[0]));
            }
            try {
                //未预置权益底稿目录时不生成
                if (!QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter[]{new QFilter("model", "=", ctx.getModelId()), new QFilter(NUMBER, "=", TemplateCatalogEnum.INVELIM.getNumber())})) {
                    return Pair.onePair(-1, null);
                }
                // Org numbers whose investment relations buildPaper will read. In mode 2 these are
                // parent numbers, and units.add rejecting a duplicate stops a parent's templates
                // being queried twice.
                Set<String> units = new HashSet<>(16);
                List<DynamicObject> tempList = new ArrayList<>(16);
                if (this.elimTemplateType == 2) {
                    //查询所有子节点
                    MemberReader.findEntityMemberByPredicate(ctx.getModelNum(), orgUnit, (orgNode) -> {
                        IDNumberTreeNode smallParentNode = orgNode.getParent();
                        //只有当前组织是非最父的组织才处理
                        if (smallParentNode != null && !"Entity".equals(smallParentNode.getNumber()) && units.add(smallParentNode.getNumber())) {
                            //产生的是合并组织的股权底稿所以底稿需要来自于方案，
                            DynamicObjectCollection templates = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(), smallParentNode.getId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId());
                            for (DynamicObject template : templates) {
                                temp2MergeMap.computeIfAbsent(template.getString(NUMBER), a -> Sets.newHashSet()).add(smallParentNode.getNumber());
                                tempList.add(template);
                            }
                        }
                        return false;
                    });
                } else {
                    // Mode 1 reads relations of the node itself, and every template distributed to
                    // it is mapped to the node's own number.
                    units.add(ctx.getOrgUnitNumber());
                    //产生的是单户的股权底稿所以底稿需要来自于方案，
                    DynamicObjectCollection templates = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(), ctx.getOrgUnitId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId());
                    for (DynamicObject template : templates) {
                        temp2MergeMap.computeIfAbsent(template.getString(NUMBER), a -> Sets.newHashSet()).add(ctx.getOrgUnitNumber());
                        tempList.add(template);
                    }
                }
                //过滤模板
                needCreateTemps = fliterTemplate(tempList);
                //按流程分组用于填充公式使用
                templateGroupByProcess = getTemplateGroup(needCreateTemps);
                // One load brings both entry collections for all kept templates, which are then
                // split into temp2RelationType and temp2CslMap by template id.
                DynamicObject[] templateDys = BusinessDataServiceHelper.load("bcm_papertemplate"
                        , String.join(",", "id", "invrelationtype", "relacslscheme")
                        , new QFBuilder("id", "in", needCreateTemps.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet())).toArray());
                temp2RelationType = new HashMap<>();
                temp2CslMap = new HashMap<>();
                for (DynamicObject tmp : templateDys) {
                    tmp.getDynamicObjectCollection("invrelationtype").forEach(rela
                            -> temp2RelationType.computeIfAbsent(tmp.getLong("id"), a -> Lists.newArrayList()).add(rela));
                    tmp.getDynamicObjectCollection("relacslscheme").forEach(csl
                            -> temp2CslMap.computeIfAbsent(tmp.getLong("id"), a -> Lists.newArrayList()).add(csl));
                }
                // May contain duplicate group ids when several templates share a group; they only
                // feed an IN filter.
                List<Long> templateGroupIds = needCreateTemps.stream().map(temp -> temp.getLong("group")).collect(Collectors.toList());
                //获取模板组下打开执行的规则,按组分组待使用
                templateRuleWhenOpenGroup = getTemplateAssignRule(templateGroupIds, InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode()).stream().collect(Collectors.groupingBy(rule -> rule.getLong("papertemplate.group")));
                //获取模板组下手动执行的规则,按组分组待使用
                templateRuleByManualGroup = getTemplateAssignRule(templateGroupIds, InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode()).stream().collect(Collectors.groupingBy(rule -> rule.getLong("papertemplate.group")));
                //删除所有无需维护的数据
                deletePaperNormal(Collections.emptySet());
                // Success is logged only after buildPaper returns. On any Throwable the
                // transaction is marked for rollback, a failure log is written, and the error
                // propagates to the lock's finally block.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // 生成底稿
                        Pair<Integer, String> result = this.buildPaper(units);
                        //生成完毕记录log
                        logServer.successLogAsync();
                        return result;
                    } catch (Throwable e) {
                        tx.markRollback();
                        logServer.failLogAsync();
                        throw e;
                    }
                }
            } finally {
                // Releases the lock on every path out of the inner block, including the early
                // return when the catalog is missing.
                lock.unlock();
            }
        }
    }

    /**
     * Only the three pending-delete sets and errMsg are emptied; the template maps are rebuilt by
     * generatePaper itself.
     */
    private void clear() {
        if (CollectionUtils.isNotEmpty(delEntryPks)) {
            delEntryPks.clear();
        }
        if (CollectionUtils.isNotEmpty(delExtendDataPKs)) {
            delExtendDataPKs.clear();
        }
        if (CollectionUtils.isNotEmpty(delSheetPks)) {
            delSheetPks.clear();
        }
        errMsg.clear();
    }

    /**
     * For each process in getProcesses order, sorts that process's templates and gathers matching
     * relations for each one. Templates with relations are expanded, computed and saved; templates
     * without them are skipped or saved empty depending on isInvestGenWay. The count is the number
     * of sheets saved.
     */
    private Pair<Integer, String> buildPaper(Set<String> units) {
        final List<String> processes = getProcesses();
        if (CollectionUtils.isEmpty(processes)) {
            return Pair.onePair(0, null);
        }
        Table<String, String, List<InvLimSheetHeadInfo>> relaTable = getRelaysMap(units);
        // Change relations are keyed by merge org and change-type number. putAll replaces a whole
        // cell when both tables share a row and column, so such a change list takes the place of
        // the relation list.
        Table<String, String, List<InvLimSheetHeadInfo>> changeRelaTable = getChangeRelaysMap(units);
        relaTable.putAll(changeRelaTable);
        int countSheet = 0;
        // One formula handler serves every template in the run, using this node as both merge and
        // executing org and its consolidation scheme.
        InvestFormulaContext context = new InvestFormulaContext(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        context.setCslschemeId(OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
        context.setMergeOrgId(ctx.getOrgUnitId());
        context.setExecuteOrgId(ctx.getOrgUnitId());
        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        for (String process : processes) {
            List<DynamicObject> templates = templateGroupByProcess.get(process);
            if (CollectionUtils.isEmpty(templates)) {
                continue;
            }
            // 按顺序取值
            Comparator<DynamicObject> comparator = Comparator.comparing(a -> 0);
            templates.sort(comparator.thenComparing((r1, r2) -> {
                    if (r1.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                        return 1;
                    }
                    if (r2.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                        return -1;
                    }
                    return r1.getBigDecimal("executeorder").compareTo(r2.getBigDecimal("executeorder"));
                })
                .thenComparing((value) -> {
                    return value.getBigDecimal("executeorder");
                }, Comparator.nullsLast(BigDecimal::compareTo)));
            // Children of the Entity root are keyed by their consolidation scheme id; if two
            // children share a scheme, the first one is kept.
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), "Entity");
            Map<Long, IDNumberTreeNode> csl2RootNodeMap = entityNode.getChildren().stream().collect(Collectors.toMap(child
                    -> LongUtil.toLong(child.getProperty("cslscheme.id")), child -> child, (v1, v2) -> v1));
            // Reused for every template and cleared at the start of each one.
            List<InvLimSheetHeadInfo> relas = new ArrayList<>(16);
            for (DynamicObject tmp : templates) {
                // 内层获取关系
                relas.clear();
                List<DynamicObject> relationTypes = temp2RelationType.getOrDefault(tmp.getLong("id"), Collections.emptyList());
                // In mode 2, each consolidation scheme of the template is resolved to its root
                // node, and the effective orgs of this node under that root are listed. For each
                // such org whose parent is not the Entity root and is still in the template's
                // merge scope, the parent's relations are added for the template's relation types.
                if (elimTemplateType == 2) {
                    Set<String> mergeScope = temp2MergeMap.get(tmp.getString(NUMBER));
                    for (DynamicObject cslDy : temp2CslMap.getOrDefault(tmp.getLong("id"), Collections.emptyList())) {
                        IDNumberTreeNode cslRoot = csl2RootNodeMap.get(cslDy.getLong("fbasedataid.id"));
                        if (cslRoot == null) {
                            continue;
                        }
                        Set<Long> unitIdList = InvestServiceHelper.queryEffectiveOrgMapCacheNoMerge(ctx.getModelId(), ctx.getScenarioId()
                                , ctx.getFyId(), ctx.getPeriodId(), cslRoot.getId()).getOrDefault(ctx.getOrgUnitNumber(), Collections.emptySet());
                        for (Long unitId : unitIdList) {
                            IDNumberTreeNode unitParNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", unitId).getParent();
                            // mergeScope.remove returns true only the first time a parent is seen,
                            // so relations of a parent reached through several units or schemes
                            // are added once.
                            if (unitParNode != null && !"Entity".equals(unitParNode.getNumber()) && mergeScope.remove(unitParNode.getNumber())) {
                                Map<String, List<InvLimSheetHeadInfo>> unitRelaMap = relaTable.row(unitParNode.getNumber());
                                if (!unitRelaMap.isEmpty()) {
                                    // The callback receives each relation-type number of the
                                    // template in order, so relas is grouped by relation type in
                                    // that order.
                                    InvRelationTypeHelper.foreachRelationType(relationTypes, number -> relas.addAll(unitRelaMap.getOrDefault(number, Collections.emptyList())));
                                }
                            }
                        }
                    }
                } else {
                    // Mode 1 takes the row of the node's own org number; an empty row leaves relas
                    // empty.
                    Map<String, List<InvLimSheetHeadInfo>> unitRelaMap = relaTable.row(ctx.getOrgUnitNumber());
                    if (!unitRelaMap.isEmpty()) {
                        InvRelationTypeHelper.foreachRelationType(relationTypes, number -> relas.addAll(unitRelaMap.getOrDefault(number, Collections.emptyList())));
                    }
                }
                // 解析sheets
                SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager((String) tmp.get("data"));
                // The floating steps run in a fixed order: reorder, tag the sheet, float rows, run
                // open rules, read stored results into cells, compute formulas, save extended
                // data, then run manual rules. The cells must be floated before results can be
                // matched to them, and the formulas see the filled values.
                if (!relas.isEmpty()) {
                    String floatOrder = (String) tmp.get("floatfieldorder");
                    if (!StringUtils.isBlank(floatOrder)) {
                        this.floatOrderResort(relationTypes, relas, floatOrder);
                    }
                    // autoFloatFormula and getSpreadType read the template id and spread type from
                    // the first sheet's user object, so both are set before expansion.
                    spreadManager.getBook().getSheet(0).getUserObject().put("tempId", tmp.getLong("id"));
                    spreadManager.getBook().getSheet(0).getUserObject().put("spreadtype", tmp.get("spreadtype"));
                    //按投资关系浮动展开并设置公式
                    formulaHandler.autoFloatFormula(spreadManager, ctx.getOrgUnitId(), relas, (String) tmp.get("spreadtype"));
                    this.execBizRule(tmp, InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode());
                    fillRuleResult2Sheet(tmp, spreadManager.getBook().getSheet(0));
                    // 日志开始
                    InvestFormulaLog.createLogPoint(InvFormulaLogTypeEnum.InvSheetFormulaLog.getLogType(), ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getOrgUnitId(), tmp.getLong("id"));
                    formulaHandler.calculateSpreadManagerFormulas(ctx.getOrgUnitId(), spreadManager, new InvFormulaParam(process));
                    InvestFormulaLog.removeLogPoint();
                    // Computed cell values are stored as extended data before the manual rules
                    // run.
                    saveExtData(tmp, spreadManager);
                    this.execBizRule(tmp, InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode());
                } else {
                    // Under the invest generation way a template with no relations yields no sheet
                    // and is not counted.
                    if (isInvestGenWay) {
                        continue;
                    }
                    spreadManager.getBook().getSheet(0).getUserObject().put("spreadtype", tmp.get("spreadtype"));
                    // A relation count of 0 marks the empty sheet as using the newer layout, so
                    // collectTempModelAccRelation later reads its relation cells (it finds none)
                    // instead of returning early.
                    spreadManager.getBook().getSheet(0).putUserObject("inv_relation_count", 0);
                    spreadManager.getBook().getSheet(0).putUserObject(NEWDATA, null);
                    spreadManager.getBook().getSheet(0).putUserObject(NEWDATA_2_0, null);
                }

                //保存时，数据已经填写在度量cell
                DynamicObject mulEntryObj = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
                // The version must fit one decimal place, since setScale(1) without a rounding
                // mode throws when rounding would be needed; template number T and version 2 give
                // "T_V2.0".
                mulEntryObj.set(NUMBER, tmp.getString(NUMBER) + "_V" + tmp.getBigDecimal("versionnumber").setScale(1));
                mulEntryObj.set("name", tmp.getString("name"));
                mulEntryObj.set("template", tmp.getString("id"));
                mulEntryObj.set("model", ctx.getModelId());
                mulEntryObj.set("scenario", ctx.getScenarioId());
                mulEntryObj.set("year", ctx.getFyId());
                mulEntryObj.set("period", ctx.getPeriodId());
                mulEntryObj.set("entity", ctx.getOrgUnitId());
                mulEntryObj.set("creator", ctx.getUser());
                mulEntryObj.set("createtime", new Date());
                // The whole computed SpreadManager, including floated rows and values, is stored
                // serialised as bytes in the sheet's data field.
                mulEntryObj.set("data", ObjectSerialUtil.toByteSerialized(spreadManager));
                mulEntryObj.set("spreadjson", tmp.getString("spreadjson"));
                mulEntryObj.set("cslscheme", ctx.getCslId());
                mulEntryObj.set("catalog", tmp.getString("templatecatalog"));
                // Marking the sheet as AUTO makes a later run treat it as generated, so
                // collectDelSheet selects it and fliterTemplate regenerates over it.
                mulEntryObj.set("from", SheetStatusEnum.AUTO.status());
                // Each sheet is saved at once inside the generation transaction, so a later
                // failure rolls back every sheet of the run.
                SaveServiceHelper.save(mulEntryObj.getDynamicObjectType(), new Object[]{mulEntryObj});
                countSheet++;
            }
        }
        // errMsg is rendered with Set.toString, which gives bracketed, comma-separated text, or
        // null when no message was recorded.
        return Pair.onePair(countSheet, errMsg.isEmpty() ? null : errMsg.toString());
    }

    /**
     * Walks each value cell with its relation, org, shareholder, investee and account cells, and
     * builds the same seven-part key used for extended data. It writes a stored value into the
     * cell when one exists and the cell has no "ff" marker.
     */
    private void fillRuleResult2Sheet(DynamicObject template, Sheet sheet) {
        InvEDResultCellTable calValueTable = queryRuleResult(template);
        if (calValueTable.isEmpty()) {
            return;
        }
        String defaultRelationTypeNumber = PaperTemplateService.getDefaultRelationTypeNumber(template.getLong("id"));
        String spreadType = getSpreadType(sheet, template.getLong("id"));
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        invPaperSheetIteratorService.iterationValueCellAxis(
            (rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
                // A missing number defaults to an empty string rather than null, so those cells
                // still reach the key lookup and simply find no value.
                String shareholder = (String) shareholderCell.getUserObject(NUMBER, "");
                String investOrg = (String) investedCell.getUserObject(NUMBER, "");
                String unitOrg = (String) orgCell.getUserObject(NUMBER, "");
                // May write the template's default relation type back into the relation cell as a
                // side effect.
                String relationType = getRelationType(defaultRelationTypeNumber, rltCell, shareholder, investOrg);
                String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                String accountNumber = (String) accCell.getUserObject(NUMBER, "");
                if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(accountNumber) && Objects.nonNull(relationType)
                    && Objects.nonNull(categorized) && Objects.nonNull(unitOrg) && Objects.isNull(valueCell.getUserObject("ff"))) {
                    ExtendExtUniqueKey uniqueKey = new ExtendExtUniqueKey(accountNumber, ctx.getOrgUnitNumber(), unitOrg, shareholder, investOrg, relationType, categorized);
                    Pair<Long, Object> valuePair = calValueTable.getValuePair(uniqueKey);
                    if (valuePair != null && Objects.nonNull(valuePair.p2)) {
                        if (Objects.isNull(valueCell.getUserObject("ff"))) {
                            valueCell.setValue(valuePair.p2);
                        }

                    }
                }
            });
    }

    /**
     * Returns the relation type stored on the cell under InvRelaTypeEnum's simple name. If that is
     * empty while both parties are present, it takes the paper's default, stores it on the cell so
     * later reads agree, and returns it.
     */
    public static String getRelationType(String relationTypeFromPaper, Cell rltCell, Object shareholder, Object investOrg) {
        String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName(), "");
        if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && StringUtils.isEmpty(relationType)) {
            relationType = relationTypeFromPaper;
            rltCell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), relationType);
        }
        return relationType;
    }

    /**
     * Finds the extension model named by the template's extdimid; if it does not exist, an empty
     * table is returned and fillRuleResult2Sheet does nothing. Otherwise it queries that model's
     * group for this template number and org in the current scenario, year and period.
     */
    private InvEDResultCellTable queryRuleResult(DynamicObject template) {
        long extModelId = template.getLong("extdimid");
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel",
            "id,number,extendsgroup.id,extendsgroup.number",
            new QFilter[]{new QFilter("id", "=", extModelId)});
        if (Objects.isNull(extModel)) {
            return new InvEDResultCellTable();
        }
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(ctx.getModelShowNum(), extModel.getString("extendsgroup.number"), extModel.getString("number"));
        edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
        edQueryComInfo.addDimFilter("Scenario", ctx.getScenariodNum());
        edQueryComInfo.addDimFilter("Year", ctx.getFyNum());
        edQueryComInfo.addDimFilter("Period", ctx.getPeriodNum());
        edQueryComInfo.addFilter("templatenumber", template.getString(NUMBER));
        edQueryComInfo.addFilter("org", ctx.getOrgUnitNumber());
        return InvExtDataServiceHelper.getCalValueTable(edQueryComInfo);
    }

    /**
     * Builds one comparator for each key of the floatOrder JSON whose value is true, in key order,
     * and sorts relas by them in turn. The relation-type key ranks by position in the template's
     * relation types, and an unknown type ranks as 0, level with the first. The holder key sorts
     * by shareholder number; any other enabled key sorts by investee number.
     */
    private void floatOrderResort(List<DynamicObject> relationTypes, List<InvLimSheetHeadInfo> relas, String floatOrder) {
        List<Comparator<InvLimSheetHeadInfo>> orderList = new ArrayList<>(3);
        JSONObjectUtil.parseObjectOrder(floatOrder).forEach((k, v) -> {
            if ((Boolean) v) {
                if (InvSheetTemplateConstant.FloatFeildEnum.INVRELATIONTYPE.getCode().equals(k)) {
                    Map<String, Integer> indexMap = new HashMap<>();
                    // An empty relation-type list gives an empty range, so every relation then
                    // gets rank 0.
                    IntStream.rangeClosed(0, relationTypes.size() - 1).forEach(i -> {
                        indexMap.put(relationTypes.get(i).getString("fbasedataid.number"), i);
                    });
                    orderList.add(Comparator.comparing(p -> indexMap.getOrDefault(p.getRelationType(), 0)));
                } else if (InvSheetTemplateConstant.FloatFeildEnum.HOLDER.getCode().equals(k)) {
                    orderList.add(Comparator.comparing(InvLimSheetHeadInfo::getShareholderNumber));
                } else {
                    orderList.add(Comparator.comparing(InvLimSheetHeadInfo::getInvestedCompanyNumber));
                }
            }
        });
        // The first comparator that separates two relations decides. When no key is enabled every
        // pair compares equal, and the stable List.sort keeps the existing order.
        relas.sort(new Comparator<InvLimSheetHeadInfo>() {
            @Override
            public int compare(InvLimSheetHeadInfo o1, InvLimSheetHeadInfo o2) {
                int index = 0;
                for (Comparator<InvLimSheetHeadInfo> order : orderList) {
                    index = order.compare(o1, o2);
                    if (index != 0) {
                        return index;
                    }

                }
                return index;
            }
        });
    }

    /**
     * Picks the preloaded rule list for the template's group, either manual or run-on-open. Any
     * other execType code, or a group with no rules, returns without running anything.
     */
    private void execBizRule(DynamicObject template, String execType) {
        String processNumber = template.getString("process.number");
        long groupId = template.getLong("group");
        List<DynamicObject> templateRule = new ArrayList<>(16);
        if (InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode().equals(execType)) {
            templateRule = templateRuleByManualGroup.get(groupId);
        } else if (InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode().equals(execType)) {
            templateRule = templateRuleWhenOpenGroup.get(groupId);
        }
        if (CollectionUtils.isEmpty(templateRule)) {
            return;
        }
        excBizRule(template, processNumber, templateRule);
    }

    /**
     * Loads the bizrule records matching the assigned rule ids within this process and keeps the
     * id and content of every rule whose content is not empty. It creates execution records and
     * runs them in equity-only mode for this template's number. It returns the created records, or
     * an empty array when no records were found.
     */
    public Object[] excBizRule(DynamicObject template, String processNumber, List<DynamicObject> templateRule) {
        BizRuleExecParam param = getBizRuleExecParam(processNumber);
        // 查询分配规则内容、确定应执行的规则范围
        Set<Long> dispenseRuleIds = templateRule.stream().map((record) -> {
            return Long.valueOf(record.getLong("bizrule.id"));
        }).collect(Collectors.toSet());
        Collection<DynamicObject> allocateRecords = BizRuleServiceHelper.getBizRule(ctx.getModelNum(), (f) -> {
            f.add("bizrule.id", "in", dispenseRuleIds);
        }, new String[]{processNumber});
        List<Pair<Long, String>> bizRuleList = new ArrayList<>();
        allocateRecords.forEach(e -> {
            String content = e.getString("bizrule.content");
            if (kd.bos.util.StringUtils.isNotEmpty(content)) {
                bizRuleList.add(Pair.onePair(e.getLong("bizrule.id"), content));
            }
        });
        if (CollectionUtils.isEmpty(allocateRecords)){
            // Returns before execution records are created, so nothing is written when no assigned
            // rule exists in this process.
            return Collections.emptyList().toArray();
        }
        // 创建规则执行记录
        DynamicObject[] records = BizRuleExecStarter
                .createExecRecord(allocateRecords.toArray(new DynamicObject[0]), param, ctx.getModelId());
        // 设置执行参数并执行规则
        param.setBizRuleList(bizRuleList);
        param.setExecuteType(BizRuleExecuteTypeEnum.EQUITY_ONLY);
        param.setPaperTemplateNumber(template.getString(NUMBER));
        List<BizRuleExecParam> excuteParams = new ArrayList<>();
        excuteParams.add(param);
        InvestServiceHelper.excRule(param, records, excuteParams);
        return records;
    }

    /**
     * Builds the common dimension values: entity, year, period, scenario, the org's own currency
     * member, and the process member. For relation processes the entity id comes from the member
     * tree node instead of the context, while the entity number is the context org number in both
     * cases.
     */
    private BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), ctx.getOrgUnitNumber());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), orgnode.getCurrency());
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, OrgRelaProcessMembPool.isRelaProcess(process) ? orgnode.getId() : ctx.getOrgUnitId(), ctx.getOrgUnitNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFyId(), ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriodId(), ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenarioId(), ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }

    /**
     * Reads non-deleted investment relations of the given orgs for the current period, ordered by
     * org, relation type and sequence, and groups them by org number and relation-type number.
     * Mode 2 further keeps only direct, unconfirmed relations used in rules where this node is the
     * shareholder.
     */
    private Table<String, String, List<InvLimSheetHeadInfo>> getRelaysMap(Set<String> units) {
        Table<String, String, List<InvLimSheetHeadInfo>> relaTable = HashBasedTable.create();
        QFBuilder qfBuilder = new QFBuilder("model", "=", ctx.getModelId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("isdelete", "=", "0");
        qfBuilder.add("orgunit.number", "in", units);
        if (elimTemplateType == 2) {
            qfBuilder.add("shareholder.number", "=", ctx.getOrgUnitNumber());
            qfBuilder.add("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());
            qfBuilder.add("isusedinvrule", "=", "1");
            qfBuilder.add("isconfirmed", "=", "0");
        }
        DynamicObjectCollection relas = QueryServiceHelper.query("bcm_invrelation"
                , "orgunit,orgunit.number,orgunit.name,invrelatype,shareholder,shareholder.number,shareholder.name,"
                        + "investeecompany,investeecompany.number,investeecompany.name"
                , qfBuilder.toArray(), "orgunit,invrelatype,relaseq");

        // Only static relation types of the model get a display name; other relation types leave
        // the name null.
        Map<String, String> relationTypeNumber2Name = new HashMap<>(16);
        InvRelationTypeHelper.consumeStaticRelationsType(ctx.getModelId(), (number, name, isUse) -> {
            relationTypeNumber2Name.put(number, name.getLocaleValue());
        });
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        for (DynamicObject rela : relas) {
            String invRelaType = rela.getString("invrelatype");
            String orgunit = rela.getString("orgunit.number");

            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(invRelaType,
                    InvRelationTypeConstant.CatalogEnum.relation.getCode());
            headInfo.setShareholder(rela.getLong("shareholder"),
                    rela.getString("shareholder.number"),
                    rela.getString("shareholder.name"));
            headInfo.setInvestedCompany(rela.getLong("investeecompany"),
                    rela.getString("investeecompany.number"),
                    rela.getString("investeecompany.name"));

            headInfo.setRelationTypeName(relationTypeNumber2Name.get(invRelaType));
            headInfo.setUnitOrg(rela.getLong("orgunit"), rela.getString("orgunit.number"), rela.getString("orgunit.name"));
            // 缺少股东或被投资公司的关系不处理
            if (StringUtils.isEmpty(headInfo.getInvestedCompanyNumber())
                    || StringUtils.isEmpty(headInfo.getShareholderNumber())) {
                // A relation with an empty shareholder or investee number cannot be keyed by
                // party, so it is dropped.
                continue;
            }
            // The stored relation type code is mapped to the number that template relation types
            // use, which makes it the column key that buildPaper looks up.
            String relaTypeNum = InvRelationTypeHelper.findUnitNumber(invRelaType, code2InvRelaTypeEnum);
            List<InvLimSheetHeadInfo> headInfos = relaTable.get(orgunit, relaTypeNum);
            if (headInfos == null) {
                headInfos = Lists.newArrayList();
                relaTable.put(orgunit, relaTypeNum, headInfos);
            }
            headInfos.add(headInfo);
        }
        return relaTable;
    }

    /**
     * Loads enabled change-type relations for the given org numbers, after looking up their member
     * ids, and groups them by merge-org number and change-type number. Unlike getRelaysMap, rows
     * with empty party numbers are kept.
     */
    private Table<String, String, List<InvLimSheetHeadInfo>> getChangeRelaysMap(Set<String> units) {
        List<String> selectFields = Lists.newArrayList("merge.number", "merge.id", "merge.name", "invchangetype",
                "shareholder",
                "investeecompany", "invchangetype.name");
        DynamicObjectCollection changeRelas = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), Lists.newArrayList(InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode()), units.stream().map(unitNum -> MemberReader.findEntityMemberByNum(ctx.getModelNum(), unitNum).getId()).collect(Collectors.toSet()), String.join(",", selectFields));
        Table<String, String, List<InvLimSheetHeadInfo>> changeRelaTable = HashBasedTable.create();
        for (DynamicObject rela : changeRelas) {
            String mergeNum = rela.getString("merge.number");
            String invRelaType = rela.getString("invchangetype.number");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(invRelaType,
                    InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            headInfo.setShareholder(rela.getLong("shareholder.id"),
                    rela.getString("shareholder.number"),
                    rela.getString("shareholder.name"));
            headInfo.setInvestedCompany(rela.getLong("investeecompany.id"),
                    rela.getString("investeecompany.number"),
                    rela.getString("investeecompany.name"));
            headInfo.setRelationTypeName(rela.getString("invchangetype.name"));
            headInfo.setUnitOrg(rela.getLong("merge.id"), rela.getString("merge.number"), rela.getString("merge.name"));

            List<InvLimSheetHeadInfo> headInfos = changeRelaTable.get(mergeNum, invRelaType);
            if (headInfos == null) {
                headInfos = Lists.newArrayList();
                changeRelaTable.put(mergeNum, invRelaType, headInfos);
            }
            headInfos.add(headInfo);
        }
        return changeRelaTable;
    }

    /**
     * Collects the keys of value cells that carry a formula_fail marker; when any exist they are
     * passed as cells to delete with the clear flag set. The whole sheet's extended data is then
     * saved together with that delete information.
     */
    public void saveExtData(DynamicObject tmp, SpreadManager spreadManager) {
        List<ExtendExtUniqueKey> existExtDatas = new ArrayList<>(); // 本次要删除的数据
        ExtendExtUniqueKeyTable uniqueKeyTable = InvExtDataSpreadServiceHelper.collectExtDataUniqueKey(tmp.getLong("id"), ctx.getOrgUnitNumber(), spreadManager,
            (valueCell) -> Objects.nonNull(valueCell.getUserObject("formula_fail")));
        uniqueKeyTable.forEach(existExtDatas::add);
        InvSheetDeleteInfo deleteInfo = new InvSheetDeleteInfo();
        if (!CollectionUtil.isEmpty(existExtDatas)) {
            deleteInfo.setDeleteCells(existExtDatas);
            deleteInfo.setClearExtData(true);
        }
        InvExtDataSpreadServiceHelper.saveSpreadManagerExtData(ctx.getModelId(), ctx.getScenariodNum(), ctx.getFyNum(), ctx.getPeriodNum(), ctx.getOrgUnitNumber(),
            tmp, spreadManager, deleteInfo, logServer);
    }

    /**
     * Deduplicates by template id. When not in invest mode and a templateList is set, templates
     * not in it are dropped, and only enabled templates are kept. A template is then dropped if it
     * has no effective layout for the period, or if an existing sheet for it was not generated
     * automatically and idCheck does not allow it.
     */
    private List<DynamicObject> fliterTemplate(List<DynamicObject> tempList) {
        // 剔除未审核的
        List<DynamicObject> usedTemplates = new ArrayList<>(16);
        Map<Long, DynamicObject> sheets = new HashMap<>(16);
        Set<Long> templateIds = new HashSet<>(tempList.size());
        for (DynamicObject template : tempList) {
            //重复的模板过滤
            if (templateIds.contains(template.getLong("id"))) {
                continue;
            }
            //不在指定模板范围内的
            if (!isInvestGenWay && CollectionUtils.isNotEmpty(templateList)) {
                if (!templateList.contains(template.getString(NUMBER))) {
                    continue;
                }
            }
            if (template.getString("status").equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())) {
                usedTemplates.add(template);
            }
            // The id is recorded for disabled templates as well, so their existing sheets are
            // still looked up below.
            templateIds.add(template.getLong("id"));
        }

        // 管控未生成的底稿或者非重生成的底稿
        QFilter sheetFilter = new QFilter("template", "in", templateIds);
        // Sheets are matched on the entity base member id of the org rather than on the org id
        // itself.
        sheetFilter.and(new QFilter("entity", "=", TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId())));
        sheetFilter.and(new QFilter("model", "=", ctx.getModelId()));
        sheetFilter.and(new QFilter("scenario", "=", ctx.getScenarioId()));
        sheetFilter.and(new QFilter("year", "=", ctx.getFyId()));
        sheetFilter.and(new QFilter("period", "=", ctx.getPeriodId()));
        QueryServiceHelper.query("bcm_invlimsheetentity", "id,from,template", new QFilter[]{sheetFilter}).forEach(
            sheet -> {
                // Keyed by template id, so if several sheets share a template only the last one
                // returned is kept.
                sheets.put(sheet.getLong("template"), sheet);
            });
        // 剔除布局未生成的模板
        Set<Long> effectiveTmpls = PaperTemplateHelper.queryEffectiveTmpls(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId(),
                usedTemplates.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        List<DynamicObject> needCreateTemps = new ArrayList<>(16);
        for (DynamicObject template : usedTemplates) {
            //剔除没有生成布局的
            if (!effectiveTmpls.contains(template.getLong("id"))) {
                continue;
            }
            //如果底稿数据已经存在，且底稿非生成或底稿非重新生成
            if (sheets.containsKey(template.getLong("id")) && !sheets.get(template.getLong("id")).getString("from").equals(SheetStatusEnum.AUTO.status()) && !idCheck(template.getLong("id"))) {
                continue;
            }
            needCreateTemps.add(template);
        }
        return needCreateTemps;
    }

    /**
     * Always false here, so existing non-AUTO sheets always block regeneration.
     */
    public boolean idCheck(long templateId) {
        return false;
    }

    /**
     * 底稿管理
     */
    public void collectDelExtendDataByModelAcc2Relation(Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations) {
        // Selects inv extended-data rows of this node and period whose data model and account
        // appear in the collected map. Each row's org, merge, internalcompany as shareholder,
        // entity as investee, relation type and category form a relation info. A row is marked for
        // deletion, and logged, only when its own model and account map contains that relation.
        QFilter filter4Extend = new QFilter("modelnumber", "=", ctx.getModelShowNum());
        filter4Extend.and("scenario", "=", ctx.getScenariodNum());
        filter4Extend.and("year", "=", ctx.getFyNum());
        filter4Extend.and("period", "=", ctx.getPeriodNum());
        filter4Extend.and("org", "=", ctx.getOrgUnitNumber());
        filter4Extend.and("datamodel", "in", modelAcc2Relations.keySet());
        Set<String> allAcc = new HashSet<>(16);
        modelAcc2Relations.forEach((k, v) -> allAcc.addAll(v.keySet()));
        filter4Extend.and("account", "in", allAcc);
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_extenddata_inv",
                "id,account,relationtype,entity,org,merge," +
                        "internalcompany,datamodel,categorized,templatenumber",
                filter4Extend.toArray(), null)) {
            ds.forEachRemaining(p -> {
                long id = p.getLong("id");
                String account = p.getString("account");
                String relationType = p.getString("relationtype");
                String belong_org = p.getString("org");
                String merge = p.getString("merge");
                String shareholder = p.getString("internalcompany");
                String invested = p.getString("entity");
                String dataModel = p.getString("datamodel");
                String categorized = p.getString("categorized");
                // The account filter spans all models, so each row's account is checked again
                // against its own model's relation map.
                Map<String, Set<InvShareRelationInfo>> acc2Relations = modelAcc2Relations.getOrDefault(dataModel, Collections.emptyMap());
                Set<InvShareRelationInfo> relations = acc2Relations.getOrDefault(account, Collections.emptySet());
                InvShareRelationInfo relationInfo = new InvShareRelationInfo(belong_org, merge, shareholder, invested,
                        relationType, categorized);
                if (relations.contains(relationInfo)) {
                    delExtendDataPKs.add(id);
                    logServer.logSheetDataRemove(p.getString("templatenumber"), dataModel, new ExtendExtUniqueKey(account, relationInfo));
                }
            });
        }
    }

    /**
     * Finds adjustment entries of source type SHEETINV whose extend field is one of the collected
     * template ids, in this scenario, year and period, for the org numbers from getOrgUnitNumbers.
     * They are marked for removal.
     */
    public void collectDelEntryByTempPks(List<Long> tempPks) {
        List<String> orgUnitNumbers = getOrgUnitNumbers();
        QFBuilder tempQF = new QFBuilder("extend", "in", tempPks);
        tempQF.add("scenario", "=", ctx.getScenarioId());
        tempQF.add("year", "=", ctx.getFyId());
        tempQF.add("period", "=", ctx.getPeriodId());
        tempQF.add("entity.number", "in", orgUnitNumbers);
        tempQF.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust",
                "id,extend,sourcetype",
                tempQF.toArray(), null)) {
            ds.forEachRemaining(p -> {
                delEntryPks.add(p.getLong("id"));
            });
        }
    }

    /**
     * When the context org is unresolved (its number equals the not-found node's number), the
     * distinct entity numbers of the sheets in paper2DeleteIds are used; otherwise only the
     * context org number.
     */
    private List<String> getOrgUnitNumbers() {
        String orgUnitNumber = ctx.getOrgUnitNumber();
        if (IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(orgUnitNumber)) {
            return QueryServiceHelper.query("bcm_invlimsheetentity", "entity.number",
                            new QFBuilder("id", "in", paper2DeleteIds).toArray()).stream()
                    .map(dy -> dy.getString("entity.number")).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        } else {
            return Lists.newArrayList(orgUnitNumber);
        }
    }

    /**
     * The order matters: sheets first, since they supply the template ids for the entries. Locked
     * audited entries are then dropped, relations are read from the sheets' data, and matching
     * extended data is marked, before the deletion transaction runs. An empty id set deletes by
     * context instead of by id.
     */
    public void deletePaperNormal(Collection<Long> paperIds) {
        paper2DeleteIds = paperIds;
        List<Long> tempPks = new ArrayList<>(16);
        Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations = new HashMap<>(16);
        //需要删除的底稿
        collectDelSheet(tempPks, paper2DeleteIds);
        //需要被删除的底稿生成数据的单据
        collectDelEntryByTempPks(tempPks);
        // 过滤出不能被删除的抵销单
        deletePaperAndEntryFilter();
        //底稿中数据模型、科目与关系的数据封装
        collectTempModelAccRelation(modelAcc2Relations);
        //扩展属性的数据封装
        collectDelExtendDataByModelAcc2Relation(modelAcc2Relations);
        //删除
        deletePaperAndEntry();
    }

    /**
     * 底稿管理
     */
    public void collectDelSheet(List<Long> tempPks, Collection<Long> delLimSheetPks) {
        // Explicit ids select exactly those sheets, whatever their origin or process. Without ids,
        // only AUTO sheets of this node in the active processes are selected. The templateList
        // filter applies after the query, so invLimSheets still holds sheets that were filtered
        // out.
        QFBuilder qfBuilder = new QFBuilder();
        if (delLimSheetPks != null && !delLimSheetPks.isEmpty()) {
            qfBuilder.add("id", "in", delLimSheetPks);
        } else {
            qfBuilder.add("model", "=", ctx.getModelId());
            qfBuilder.and("scenario", "=", ctx.getScenarioId());
            qfBuilder.and("year", "=", ctx.getFyId());
            qfBuilder.and("period", "=", ctx.getPeriodId());
            qfBuilder.and("entity.number", "=", ctx.getOrgUnitNumber());
            qfBuilder.and("from", "=", SheetStatusEnum.AUTO.status());
            qfBuilder.and("template.process.number", "in", getProcesses());
        }
        invLimSheets = QueryServiceHelper.query("bcm_invlimsheetentity",
                "id,from,template,template.number,template.extdimid.number,template.invrelationtype,data",
                qfBuilder.toArray());
        invLimSheets.forEach(invLimSheet -> {
            //非底稿产生通道,不在处理范围的底稿
            if (!isInvestGenWay && CollectionUtils.isNotEmpty(templateList)) {
                if (!templateList.contains(invLimSheet.getString("template.number"))) {
                    return;
                }
            }
            long sheetId = invLimSheet.getLong("id");
            delSheetPks.add(sheetId);
            long templateId = invLimSheet.getLong("template");
            tempPks.add(templateId);
        });
    }

    /**
     * Checks stage data locks for the pending entries. Of the entries reported as locked, audited
     * ones are kept out of deletion and described in errMsg. The description uses the entry's own
     * locked dimensions when its detail table has a row for it, and otherwise all linked or shared
     * dimensions. Locked entries that are not audited stay in delEntryPks.
     */
    public void deletePaperAndEntryFilter() {
        // 过滤出不能被删除的抵销单
        if(!delEntryPks.isEmpty()){
            Map<Long, HashBasedTable<Long, Long, List<String>>> backLockScope =
                    AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(
                            ResManager.loadKDString("底稿生成接口(删除底稿关联分录)", "InvElimPaperGenerateService_2", "fi-bcm-business", new Object[0]),
                            ctx, new ArrayList<>(delEntryPks), null );
            Set<String> lockDims = new HashSet<>();
            Set<Long> lockAdjusts = new HashSet<>();
            QFBuilder qfBuilder = new QFBuilder("id", "in", backLockScope.keySet());
            try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(new HashSet<>(Arrays.asList("status",
                    "extendfrom", "id")), qfBuilder, null, -1)) {
                ds.forEachRemaining(row -> {
                    if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status"))) {
                        Long adjustId = row.getLong("id");
                        lockAdjusts.add(adjustId);
                        String extendfrom = row.getString("extendfrom");
                        HashBasedTable<Long, Long, List<String>> detailTable = backLockScope.get(adjustId);
                        if(detailTable.containsRow(adjustId)){
                            lockDims.add(String.format(
                                ResManager.loadKDString("模板%1$s[%2$s]", "InvElimPaperGenerateService_3", "fi-bcm-business", new Object[0]),
                                extendfrom,
                                detailTable.row(adjustId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                        }else {
                            lockDims.add(String.format(
                                ResManager.loadKDString("模板(联动/共享)%1$s[%2$s]", "InvElimPaperGenerateService_4", "fi-bcm-business", new Object[0]),
                                extendfrom,
                                detailTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                        }
                    }
                });
            }
            if(!lockDims.isEmpty()){
                errMsg.add(String.format(ResManager.loadKDString("以下底稿分录设置%s对应的历史分录已经分阶段数据锁定，无法打回", "InvElimPaperGenerateService_5", "fi-bcm-business", new Object[0]), lockDims));
            }
            delEntryPks.removeAll(lockAdjusts);
        }
    }

    /**
     * Holder that pairs one extended-data save info with the list of columns it writes.
     */
    static class CurrentInvEDSaveComInfo {
        private InvEDSaveComInfo invEDSaveComInfo;
        private List<EDColumn> edColumnList;

        public void setInvEDSaveComInfo(InvEDSaveComInfo invEDSaveComInfo) {
            this.invEDSaveComInfo = invEDSaveComInfo;
        }

        public void setEdColumnList(List<EDColumn> edColumnList) {
            this.edColumnList = edColumnList;
        }

        public InvEDSaveComInfo getInvEDSaveComInfo() {
            return invEDSaveComInfo;
        }

        public List<EDColumn> getEdColumnList() {
            return edColumnList;
        }
    }

    /**
     * For each selected sheet with data, registers its data model and collects the account numbers
     * from its account cells. Sheets without inv_relation_count return after registration, leaving
     * that model with no accounts. Otherwise every relation read from its relation cells is
     * attached to every one of its accounts, and results merge across sheets of the same model.
     */
    public void collectTempModelAccRelation(Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations) {
        //数据模型->科目->关系
        invLimSheets.forEach(invLimSheet -> {
            //非底稿产生通道,不在处理范围的底稿
            if (!isInvestGenWay && CollectionUtils.isNotEmpty(templateList)) {
                if (!templateList.contains(invLimSheet.getString("template.number"))) {
                    return;
                }
            }
            long templateId = invLimSheet.getLong("template");
            String data = invLimSheet.getString("data");
            if (data == null) {
                return;
            }
            String dataModel = invLimSheet.getString("template.extdimid.number");
            Map<String, Set<InvShareRelationInfo>> acc2Relations
                    = modelAcc2Relations.computeIfAbsent(dataModel, k -> new HashMap<>(16));
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(data);
            Sheet sheet = spreadManager.getBook().getSheet(0);
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId));
            // Sized from the sheet's maximum row count, since each row holds at most one account
            // cell.
            Set<String> extAccNumbers = new HashSet<>(sheet.getMaxRowCount());
            iteratorService.iterationAccCell(accCell -> {
                String number = (String) accCell.getUserObject(NUMBER);
                if (number != null) {
                    extAccNumbers.add(number);
                }
            });
            // 数据2.0
            if (sheet.getUserObject("inv_relation_count") == null) {
                return;
            }
            // 数据2.0逻辑
            int floatCount = (int) sheet.getUserObject("inv_relation_count");
            Set<InvShareRelationInfo> relations = new HashSet<>(floatCount);
            iteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
                String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                // A relation cell without a type falls back to the template's default, the same
                // rule getRelationType applies when filling values.
                relationType = relationType == null ? PaperTemplateService.getDefaultRelationTypeNumber(templateId) : relationType;
                String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                String unitOrg = (String) orgCell.getUserObject(NUMBER);
                String shareholder = (String) shareholderCell.getUserObject(NUMBER);
                String investedOrg = (String) investedCell.getUserObject(NUMBER);
                InvShareRelationInfo invLimSheetRelation = new InvShareRelationInfo(
                        ctx.getOrgUnitNumber(), unitOrg, shareholder, investedOrg, relationType, categorized);
                relations.add(invLimSheetRelation);
            });

            extAccNumbers.forEach(acc -> {
                Set<InvShareRelationInfo> invLimSheetRelations
                        = acc2Relations.computeIfAbsent(acc, k -> new HashSet<>(relations.size()));
                invLimSheetRelations.addAll(relations);
            });
        });
    }

    /**
     * Deletes the marked sheets, then the marked extended-data rows, then voids the marked
     * adjustment entries, all inside one new transaction; each step is skipped when its set is
     * empty.
     */
    public void deletePaperAndEntry() {
        PlatUtil.executeWithTXNew((tx) -> {
            if (delSheetPks != null && !delSheetPks.isEmpty()) {
                BusinessDataWriter.delete("bcm_invlimsheetentity", new QFilter[]{new QFilter("id", "in", delSheetPks)});
            }
            // 删除扩展属性
            if (delExtendDataPKs != null && !delExtendDataPKs.isEmpty()) {
                BusinessDataWriter.delete("bcm_extenddata_inv",
                        new QFilter[]{new QFilter("id", "in", delExtendDataPKs)});
            }
            // 作废抵销单
            if (delEntryPks != null && !delEntryPks.isEmpty()) {
                AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimPaperGenerateService.deletePaperAndEntry", ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), new ArrayList<>(delEntryPks));
            }
        });
    }

    /**
     * Writes the success log for callers that run the delete or collect steps themselves without
     * generatePaper.
     */
    public void saveLog() {
        logServer.successLogAsync();
    }

    /**
     * Reads rule allocations for the given template groups. The manual code selects rows with
     * neither the open nor the save flag set. Any other non-empty code is used directly as the
     * name of a boolean field that must be true, and an empty code adds no flag filter.
     */
    public DynamicObjectCollection getTemplateAssignRule(List<Long> templateGroupIds, String property) {
        QFilter filter = new QFilter("papertemplate.group", "in", templateGroupIds);
        if (StringUtils.isNotEmpty(property)) {
            if (InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode().equals(property)) {
                filter.and("execwhenopen", "=", false);
                filter.and("execwhensave", "=", false);
            } else {
                filter.and(property, "=", true);
            }
        }
        return QueryServiceHelper.query("bcm_brallocateentity",
                "bizrule.id,execwhenopen,execwhensave,papertemplate,papertemplate.group",
                new QFilter[]{filter});
    }

    /**
     * Groups templates by process number, in list order within each group, and drops templates
     * whose process number is null.
     */
    private Map<String, List<DynamicObject>> getTemplateGroup(List<DynamicObject> templates) {
        return templates.stream()
                .filter(tpl -> Objects.nonNull(tpl.getString("process.number")))
                .collect(Collectors.groupingBy(tpl -> tpl.getString("process.number")));
    }

    /**
     * Loads the templates' invrelationtype entries and maps each template id to them, in the same
     * way as the relation-type part of the template load in generatePaper.
     */
    private Map<Long, List<DynamicObject>> buildTemp2Relation(List<DynamicObject> needCreateTemps) {
        Set<Long> tempIds = needCreateTemps.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] query = BusinessDataServiceHelper.load("bcm_papertemplate"
                , String.join(",", "id", "invrelationtype")
                , new QFBuilder("id", "in", tempIds).toArray());
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        for (DynamicObject tmp : query) {
            tmp.getDynamicObjectCollection("invrelationtype").forEach(rela
                    -> result.computeIfAbsent(tmp.getLong("id"), a -> Lists.newArrayList()).add(rela));
        }
        return result;
    }

    /**
     * Returns the live set, so messages added by a later call show up in a reference taken
     * earlier.
     */
    public Set<String> getErrMsg() {
        return errMsg;
    }
}
