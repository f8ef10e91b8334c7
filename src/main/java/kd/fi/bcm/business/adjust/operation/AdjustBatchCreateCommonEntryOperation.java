/*
 * Regenerates the automatically produced common-template adjustment entries for one entity member
 * in the context's model, scenario, year and period. generate() first deletes earlier generated
 * entries, except those whose data is stage-locked. It then collects the assigned, effective and
 * validated templates and groups them by execute order. For each group it computes every template
 * line through a CalcLinePool and CalculateService, builds heads and entries with AdjustBuilder,
 * and saves them in one transaction. Building fills the adjusts and entries buffers,
 * permClassCopyMap and noBlAdjustIds; saveData reads them and then clears the two buffers, so the
 * build and save calls must stay paired.
 */
package kd.fi.bcm.business.adjust.operation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.formula.AdjustDefaultFormulaValueHandler;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.TemplateModelValidator.CommonAdjustTemplateModelValidator;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustBuilder;
import kd.fi.bcm.common.adjust.AdjustHeadDyn;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.adjust.IAdjustEntry;
import kd.fi.bcm.common.adjust.IAdjustHead;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdjustBatchCreateCommonEntryOperation {
    /**
     * Watch logger, used only when a formula fails to parse.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustBatchCreateCommonEntryOperation.class);
    /**
     * Commons logger, used for lines that reach calculation without a calculate status.
     */
    private static final Log log = LogFactory.getLog( AdjustBatchCreateCommonEntryOperation.class);
    private final AdjustOperationContext ctx;
    private final AdjustValidatorExecute<List<CommonAdjustTemplateModel>> validatorExecute;
    /**
     * Chooses the default process list in getProcesses when no explicit list is set: 1 means all
     * invest processes minus the adjust ones, 2 means RAdj and ERAdj, and any other value means a
     * fixed list of five process numbers.
     */
    private int elimTemplateType = 1;
    /**
     * Running total of saved heads across all execute-order groups; saveData adds each group's
     * head count.
     */
    private int generatCount = 0;
    protected List<String> specifiedProcess = null;
    /**
     * Stays null until buildCommonAdjustTemplateModel finds assigned templates; afterwards it
     * holds only the templates that passed every filter and have a non-empty org scope.
     */
    private List<CommonAdjustTemplateModel> commonAdjustTemplateModels;
    /**
     * Entity member resolved from the constructor's id; it serves as the merge node, the currency
     * source and the entity of every generated head.
     */
    private final IDNumberTreeNode unitOrgTreeNode;
    /**
     * Replaced on each calculateExpression call, because it is bound to that call's pool through
     * its CalContext.
     */
    private CalculateService calcService;
    /**
     * Ids of heads left out of balance because a group had no matching balance line; saveData
     * keeps these in temp-save status and does not pass them on for audit.
     */
    private final Set<Long> noBlAdjustIds = new HashSet<>(16);
    /**
     * Heads built for the current execute-order group; saveData empties this after saving.
     */
    protected List<DynamicObject> adjusts = new ArrayList<>();
    /**
     * Entry rows for the current group, including multi-currency copies and, after saveData
     * starts, linkage rows; saveData empties this too.
     */
    protected List<DynamicObject> entries = new ArrayList<>();
    /**
     * Used only for multi-currency heads of a non-leaf entity, to convert the copied currency
     * rows.
     */
    private final AdjustConvertService adjConvertSer;
    private final AdjustRateDiffCreateService createRateDiffSer;
    private AdjustBalanceCheckService adjustBalanceCheckService;
    /**
     * Gathers debug and error text during the run; generate returns its log() as the second value
     * of the result pair.
     */
    private final DebugLogCollector debugLogCollector;
    /**
     * Optional template filter; when null or empty, every template assigned to the entity is
     * considered.
     */
    private Collection<Long> templateIds;

    /**
     * Resolves the entity node by id under the model number and creates the period-bound convert,
     * rate-difference and balance-check services once for the whole run.
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, long unitOrgId) {
        this.ctx = ctx;
        this.unitOrgTreeNode = MemberReader.findEntityMemberById( ctx.getModelNum(),unitOrgId);
        this.validatorExecute = new AdjustValidatorExecute<>(ctx);
        this.adjConvertSer = new AdjustConvertService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        this.createRateDiffSer = new AdjustRateDiffCreateService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        this.adjustBalanceCheckService=new AdjustBalanceCheckService(ctx.getModelId());
        this.debugLogCollector = new DebugLogCollector();
    }

    /**
     * Same as the two-argument constructor, but limits both deletion and generation to the given
     * template ids.
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, long unitOrgId,Collection<Long> templateIds) {
        this(ctx,unitOrgId);
        this.templateIds = templateIds;
    }

    /**
     * Must be called before generate, since getProcesses is already used by the deletion query.
     */
    public void setElimTemplateType(int elimTemplateType) {
        this.elimTemplateType = elimTemplateType;
    }

    /**
     * Returns the number of generated heads with the debug log, or zero with the error text when
     * anything throws.
     */
    public Pair<Integer, String> generate() {
        try {
            // Old entries are removed first so regeneration does not duplicate them; the returned
            // map holds template ids that must be skipped because their old entries could not be
            // deleted.
            Map<Long, String> noNeedCreateSet = deleteAllAutoCommonAdjust();
            beforeInitParam();
            // True means no template qualified, so nothing is calculated or saved.
            if (buildCommonAdjustTemplateModel(noNeedCreateSet)) {
                return Pair.onePair(generatCount, debugLogCollector.log());
            }
            afterInitParam();
            // Groups come back in ascending execute order, so the templates of a lower order are
            // saved before a higher order is calculated.
            Collection<List<CommonAdjustTemplateModel>> values = sortCommonAdjustTemplateModel();
            for (List<CommonAdjustTemplateModel> models : values) {
                // The pool is rebuilt from all templates for every group, after the previous
                // group's transaction has finished; only the lines of the current group's
                // templates are used from it.
                CalcLinePool calcPool = calculateExpression();
                // Building and saving one group run inside a single transaction, so a failure does
                // not leave half of that group's heads and entries stored.
                PlatUtil.executeWithTX(tx -> {
                    buildCommonAdjustRecord(models, calcPool);
                    saveData();
                });
            }
        } catch (Throwable t) {
            return Pair.onePair(0, AdjustmentServiceHelper.toString_Adj(t));
        }
        return Pair.onePair(generatCount, debugLogCollector.log());
    }

    /**
     * 根据条件生成过程查询已存在的自动生成通用分录单，判断是否已经进入分阶段不允许再生成整理删除
     */
    private Map<Long, String> deleteAllAutoCommonAdjust() {
        // Selects earlier generated entries of this entity and period that were produced from
        // common templates, limited to the processes in scope.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", ctx.getModelId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        // getProcesses depends on elimTemplateType and specifiedProcess, so those setters must
        // already have been called.
        qfBuilder.add("process", "in", getProcesses());
        qfBuilder.add("entity.number", "=", unitOrgTreeNode.getNumber());
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue() + "");
        // Template ids are stored in the extend field, so this limits deletion to the requested
        // templates.
        if (!CollectionUtil.isEmpty(templateIds)) {
            qfBuilder.add("extend", "in", templateIds);
        }
        // src2LinkMap maps each found head id to its template id and becomes the delete list;
        // auditSet holds only the audited heads, keyed by id, with the template number.
        Map<Long, Long> src2LinkMap = new HashMap<>(16);
        Map<Long, String> auditSet = new HashMap<>(16);
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(new HashSet<>(Arrays.asList("status", "extend", "extendfrom", "id")), qfBuilder, null, -1)) {
            ds.forEachRemaining(row -> {
                src2LinkMap.put(row.getLong("id"), row.getLong("extend"));
                // Only audited heads are checked for stage locks below; non-audited ones are
                // always deleted.
                if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status")))
                    auditSet.put(row.getLong("id"), row.getString("extendfrom"));
            });
        }
        Map<Long, String> noNeedCreateSet = new HashMap<>(16);
        if (!src2LinkMap.isEmpty()) {
            // The lock check returns, per head id, a table of the locked data descriptions.
            Map<Long, HashBasedTable<Long, Long, List<String>>> delLockScope = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(ResManager.loadKDString("通用分录模板（删除历史分录）", "AdjustBatchCreateCommonEntryOperation_12", "fi-bcm-business", new Object[0]), ctx, auditSet.keySet(), null);
            // Iterates over a copy because locked heads are removed from src2LinkMap inside the
            // loop.
            for (Long adjustId : new ArrayList<>(src2LinkMap.keySet())) {
                HashBasedTable<Long, Long, List<String>> detailTable = delLockScope.get(adjustId);
                if (detailTable == null) continue;// 说明分阶段中的分录没有锁定的数据，可以生成
                // A locked head is kept rather than deleted, and its template id is recorded so
                // the template is not regenerated.
                Long extend = src2LinkMap.remove(adjustId);
                String extendfrom = auditSet.get(adjustId);
                if (extendfrom != null) {
                    // A row for the head itself means its own entries are locked; otherwise the
                    // lock comes from linked rows, and a different message is used.
                    if (detailTable.containsRow(adjustId))
                        noNeedCreateSet.put(extend, String.format(ResManager.loadKDString("模板%1$s[%2$s]", "AdjustBatchCreateCommonEntryOperation_13", "fi-bcm-business", new Object[0]), extendfrom, detailTable.row(adjustId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                    else// 这里要注意的是通用分论和联动分录同存的关联删除，历史联动公式已生成自动分录，不需要重生成，所以要加一个区分，上面是通用分录的提示
                        noNeedCreateSet.put(extend, String.format(ResManager.loadKDString("模板(联动/共享)%1$s[%2$s]", "AdjustBatchCreateCommonEntryOperation_18", "fi-bcm-business", new Object[0]), extendfrom, detailTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                }
            }
            // Deletes every found head that was not kept because of a lock.
            AdjustClearServiceHelper.batchDeleteAutoAdjust(ResManager.loadKDString("通用分录", "AdjustBatchCreateCommonEntryOperation_8", "fi-bcm-business", new Object[0]), ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), new ArrayList<>(src2LinkMap.keySet()));
        }
        return noNeedCreateSet;
    }

    /**
     * Groups templates by execute order in a TreeMap. BigDecimal keys compare with compareTo, so
     * orders 2.0 and 2.00 fall into one group; orders 1, 2.5 and 10 give three groups in that
     * order. A null order throws inside groupingBy, which generate turns into an error result.
     */
    private Collection<List<CommonAdjustTemplateModel>> sortCommonAdjustTemplateModel() {
        TreeMap<BigDecimal, List<CommonAdjustTemplateModel>> listTreeMap =
                commonAdjustTemplateModels.parallelStream().collect(Collectors.groupingBy(CommonAdjustTemplateModel::getExecuteOreder,
                        () -> new TreeMap<>(Comparator.naturalOrder()), Collectors.toList()));
        return listTreeMap.values();
    }

    private void beforeInitParam() {
        // Registers the template validator that buildCommonAdjustTemplateModel runs, so this must
        // run before that method.
        validatorExecute.addValidator(new CommonAdjustTemplateModelValidator(debugLogCollector));
    }

    /**
     * Finds the orgs below this merge entity that a relational-process template applies to.
     * Assigned org ids are grouped by member number, because one number can carry several ids, and
     * the merge entity's own number is dropped. For each number, the first id also found in the
     * effective org set is kept. For example, number A with ids 11 and 12 and an effective set of
     * {12, 30} gives 12. Numbers without a match are only written to the debug log.
     */
    private Set<Long> createCommonOrgScopeMap(Long templateId) {
        Set<Long> result = new HashSet<>(16);
        Set<Long> orgIds = AdjustTemplateHelper.getAssignTemplateOrgDataRange(ctx.getModelId(), unitOrgTreeNode.getId(), templateId);
        if (!CollectionUtils.isEmpty(orgIds)) {
            Map<String, List<IDNumberTreeNode>> orgMap = orgIds.stream().map(orgId -> MemberReader.findEntityMemberById(ctx.getModelId(), orgId)).collect(Collectors.groupingBy(IDNumberTreeNode::getNumber));
            Map<String, Set<Long>> effectiveOrgMap = InvestServiceHelper.queryEffectiveOrgMapCache(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), unitOrgTreeNode.getId());
            orgMap.remove(unitOrgTreeNode.getNumber());
            orgMap.forEach((orgNum, list) -> {
                Set<Long> idScope = list.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                Set<Long> effectiveIdList = effectiveOrgMap.get(orgNum);
                if (effectiveIdList != null && effectiveIdList.size() > 0) {
                    boolean isFind = false;
                    for (Long id : effectiveIdList) {
                        if (idScope.contains(id)) {
                            result.add(id);
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind)
                        debugLogCollector.addDebugLog(log -> log.put(ResManager.loadKDString("已失效或不参与合并的组织编码：%s", "AdjustBatchCreateCommonEntryOperation_5", "fi-bcm-business", new Object[0]), orgNum));
                } else
                    debugLogCollector.addDebugLog(log -> log.put(ResManager.loadKDString("已失效或不参与合并的组织编码：%s", "AdjustBatchCreateCommonEntryOperation_5", "fi-bcm-business", new Object[0]), orgNum));
            });
            // Closes the debug log section for this template's org checks, titled with the process
            // list.
            debugLogCollector.end(String.format("/**执行过程为%s的调试日志**/{", getProcesses()), ",");
            return result;
        }
        // With no assigned org range the scope is empty, and the caller then drops the template.
        return Collections.emptySet();
    }

    /**
     * Returns true when no template remains to generate, which makes generate stop early.
     */
    protected boolean buildCommonAdjustTemplateModel(Map<Long, String> noNeedCreateSet) {
        // Template ids of the adjustment-paper catalog that are assigned to this entity number.
        Collection<Long> tempIdCollection = AdjustTemplateHelper.getAssignOrgNumToTempIdCache(ctx.getModelId(), ctx.getScenarioId(), unitOrgTreeNode.getNumber(), TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        if(!CollectionUtil.isEmpty(templateIds)){
            tempIdCollection.retainAll(templateIds);
        }
        if (!tempIdCollection.isEmpty()) {
            List<CommonAdjustTemplateModel> templs = AdjustTemplateHelper.getTemplateListCache(ctx.getModelId(), ctx.getScenarioId(), tempIdCollection);
            // Template numbers that already have manually changed entries; these templates are not
            // regenerated.
            Collection<String> manualChangedTmpNumSet = collectManualChangedTmp(templs);
            List<String> processScope = getProcesses();
            commonAdjustTemplateModels = new ArrayList<>(templs.size());
            // Templates that are effective in this year and period; all others are ignored.
            Set<Long> effectiveTmpls = PaperTemplateHelper.queryEffectiveTmpls(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId(), new HashSet<>(tempIdCollection));
            for (CommonAdjustTemplateModel temp : templs) {
                // Templates whose old entries stayed because of a stage lock are skipped, and an
                // error log names the locked data.
                if (noNeedCreateSet.containsKey(temp.getId())) {
                    debugLogCollector.addErrorLog(ResManager.loadKDString("历史分录已经分阶段数据锁定，无法打回,涉及模板如下所示：", "AdjustBatchCreateCommonEntryOperation_15", "fi-bcm-business", new Object[0]), noNeedCreateSet.get(temp.getId()));
                    continue;
                }
                if (effectiveTmpls.contains(temp.getId()) && !manualChangedTmpNumSet.contains(temp.getNumber())) {
                    String process = temp.getProcess();
                    // The template's process must be in scope. For a leaf entity, relational
                    // processes and the DEJE and DADJ processes are excluded.
                    if (processScope.contains(temp.getProcess()) && !(unitOrgTreeNode.isLeaf() && (OrgRelaProcessMembPool.isRelaProcess(process) || "DEJE".equals(process) || "DADJ".equals(process)))) {
                        temp.setMergeNode(unitOrgTreeNode);
                        // Relational processes compute their scope from the child orgs; every
                        // other process uses only the entity itself.
                        if (OrgRelaProcessMembPool.isRelaProcess(process))
                            temp.setOrgScope(createCommonOrgScopeMap(temp.getId()));
                        else
                            temp.setOrgScope(Sets.newHashSet(unitOrgTreeNode.getId()));
                        // A template whose scope came out empty produces no lines and is left out.
                        if (!temp.getOrgScope().isEmpty()) commonAdjustTemplateModels.add(temp);
                    }
                }
            }
            validatorExecute.excute(commonAdjustTemplateModels);
            debugLogCollector.end(String.format("/**执行过程为%s的模板调试日志**/{", getProcesses()));
        }
        // Also true when no template was assigned, because the list then stays null.
        return commonAdjustTemplateModels == null || commonAdjustTemplateModels.isEmpty();
    }

    /**
     * 从生成的模板中排除之前手工修改并且已经审核的自动分录
     */
    private Collection<String> collectManualChangedTmp(List<CommonAdjustTemplateModel> tempList) {
        // Finds manual-source entries of this entity and period whose extendfrom names one of the
        // candidate templates.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", ctx.getModelId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("process", "in", getProcesses());
        qfBuilder.add("extendfrom", "in", tempList.stream().map(CommonAdjustTemplateModel::getNumber).collect(Collectors.toList()));
        qfBuilder.add("entity", "=", unitOrgTreeNode.getId());
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
        // Maps entry number to template number; the values are the template numbers that
        // buildCommonAdjustTemplateModel excludes.
        Map<String, String> noManualChangedTmpMap = QueryServiceHelper.query("bcm_rptadjust", "number,extendfrom", qfBuilder.toArray()).parallelStream().collect(Collectors.toMap(p -> p.getString("number"), p -> p.getString("extendfrom")));
        debugLogCollector.addDebugLog(e -> {
            if (noManualChangedTmpMap.size() > 0)
                noManualChangedTmpMap.forEach((adjnum, tmpNum) -> e.put(tmpNum, ResManager.loadKDString("此模板已存在手工修改且状态为已审核的自动分录%s，不可自动生成。", "AdjustBatchCreateCommonEntryOperation_3", "fi-bcm-business", new Object[]{adjnum})));
        });
        return noManualChangedTmpMap.values();
    }

    private void afterInitParam() {

    }

    /**
     * Order matters: lines are built first, then the service is created with a context that can
     * see the pool, then formulas are registered with that service, and only then is the batch
     * evaluated.
     */
    protected CalcLinePool<CalcLine> calculateExpression() {
        CalcLinePool<CalcLine> pool = new CalcLinePool<>();
        buildExpression(pool);
        calcService = new CalculateService(getCalContext(pool));
        parseExpression(pool);
        doCalculate(pool);
        return pool;
    }

    /**
     * Clones the entry so org-specific changes do not alter the template entry shared by every org
     * in scope. When the MyCompany value is the relate-entity system variable, it is replaced by
     * the MyCompany member whose number equals the org's number, for example org 1001 numbered E01
     * giving MyCompany member E01. If no such member exists, the variable stays as it is.
     */
    private CommonTemplateEntry transformAndCloneEntry(Long orgId, CommonTemplateEntry entry) {
        CommonTemplateEntry clone = entry.clone();
        // 切换单体主体
        Object o = clone.getRowData().get(DimTypesEnum.MYCOMPANY.getNumber());
        if (o != null) {
            IDNumberTreeNode mcNode = MemberReader.findMemberById(ctx.getModelNum(), "bcm_mycompanymembertree", (Long) o);
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(mcNode.getNumber())) {
                IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
                IDNumberTreeNode realMc = MemberReader.findMemberByNumber(ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), org.getNumber());
                if (realMc != IDNumberTreeNode.NotFoundTreeNode) {
                    clone.getRowData().put(DimTypesEnum.MYCOMPANY.getNumber(), realMc.getId());
                }
            }
        }
        return clone;
    }

    /**
     * Creates lines for each template, each org in its scope and each entry row, keyed by template
     * number, org id and row, for example T01#1001#3.
     */
    private void buildExpression(CalcLinePool<CalcLine> pool) {
        for (CommonAdjustTemplateModel temp : commonAdjustTemplateModels) {
            for (Long orgId : temp.getOrgScope()) {
                for (CommonTemplateEntry entry : temp.getEntries()) {
                    CalcLine line = new CalcLine();
                    line.setOrgId(orgId);
                    line.setRow(entry.getRow());
                    line.setEntry(transformAndCloneEntry(orgId,entry));
                    line.setTmp(temp);
                    line.setSpreadManager(temp.getSpreadManager());
                    line.setUnitOrgTreeNode(unitOrgTreeNode);
                    line.setLineId(temp.getNumber() + "#" + orgId + "#" + line.getRow());
                    // Balance lines with a formula are added once without an expression; their
                    // value is filled later from the difference sum in genAdjustBalanceLineData.
                    if (entry.isHasFormula()) {
                        if (entry.isBalanceLine()) {
                            pool.add(temp.getId(), line);
                        } else {
                            String baseLineId = line.getLineId();
                            int floatIndex = 0;
                            // Each float formula yields a cloned line. With three formulas the ids
                            // are T01#1001#3, T01#1001#3#2 and T01#1001#3#3, because the counter
                            // has already moved past 1 when the second suffix is built. An entry
                            // with no float formulas yields no line.
                            for (String formula : entry.getFloatFormulas()) {
                                line = line.clone();
                                line.setLineId(floatIndex++ == 0 ? baseLineId : baseLineId + "#" + floatIndex);
                                line.setRuleExpr(formula);
                                pool.add(temp.getId(), line);
                            }
                        }
                    } else {
                        // Rows without a formula carry the template's fixed value and are never
                        // sent to the calculator.
                        line.setValue(entry.getValue());
                        pool.add(temp.getId(), line);
                    }
                }
            }
        }
    }

    /**
     * Only non-balance lines with an expression are parsed, rewritten for the line's context and
     * registered with the calculator under their line id. The returned status is what doCalculate
     * reads the result from.
     */
    private void parseExpression(CalcLinePool<CalcLine> calcPool) {
        calcPool.forEach(line -> {
            if (StringUtils.isNotEmpty(line.getRuleExpr())) {
                if (!line.getEntry().isBalanceLine()) {
                    try {
                        Expression expr = ExcelFormulaPaserHelper.parse(line.getRuleExpr());
                        expr = AdjustFormulaParseHelper.walkExpress(ctx, expr, line);
                        line.setRuleExpr(expr.toString());
                        line.setStatus(calcService.addCalculateExpress4Book(line.getRuleExpr(), line.getLineId()));
                    } catch (Throwable e) {
                        LOG.error(e);
                        if (line.getRuleExpr() == null) {
                            line.setRuleExpr("");
                        }
                        line.setRuleExpr(line.getRuleExpr().concat(ResManager.loadKDString("公式解析失败，请检查。", "AdjustBatchCreateCommonEntryOperation_6", "fi-bcm-business", new Object[0])));
                    }
                }
            }
        });
    }

    /**
     * Every registered expression is evaluated in one batch before any result is read.
     */
    private void doCalculate(CalcLinePool<CalcLine> calcPool) {
        calcService.batchCalculate();
        calcPool.forEach(line -> {
            // Lines that were never registered, including fixed-value and balance lines, have no
            // status; they are logged and keep whatever value they had.
            if (line.getStatus() == null) {
                log.error(String.format(ResManager.loadKDString("公式为%1$s，相关参数为%2$s", "AdjustBatchCreateCommonEntryOperation_11", "fi-bcm-business", new Object[0]), line.getRuleExpr(), line));
            } else {
                if (line.getStatus().hasException()) {
                    // On a calculation error the value is left unchanged, and the debug formula
                    // records the formula, its evaluated form and the error text.
                    line.setDebugFormula(String.format(ResManager.loadKDString("未知错误，公式为%1$s，相关参数为%2$s，错误信息为%3$s", "AdjustBatchCreateCommonEntryOperation_10", "fi-bcm-business", new Object[0]),
                            line.getRuleExpr(), calcService.trans2FormulaEexprss(line.getStatus()) + "=" + calcService.trans2EvalExpress(line.getStatus()), AdjustmentServiceHelper.toString_Adj(line.getStatus().getException())));
                } else {
                    // On success the value is the evaluated result, and the debug formula shows
                    // the formula form, then =, then its evaluated form.
                    line.setValue(InvestUtils.convertToBigDecimal(calcService.evalExpress(line.getStatus())));
                    line.setDebugFormula(calcService.trans2FormulaEexprss(line.getStatus()) + "=" + calcService.trans2EvalExpress(line.getStatus()));
                }
            }
            // A null value becomes zero so the comparison and rounding in buildCommonAdjustRecord
            // do not receive null.
            if (line.getValue() == null) line.setValue(BigDecimal.ZERO);
        });
        // Clears the calculator's registered expressions once results are copied into the lines.
        calcService.clear();
    }

    /**
     * Builds the context from the model, year, period and scenario numbers and the entity's
     * currency, adds their ids as properties, and gives the default parameter handler access to
     * the calculation pool.
     */
    private CalContext getCalContext(CalcLinePool<CalcLine> calcPool) {
        CalContext calContext = new CalContext(ctx.getModelNum(), null, ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(), unitOrgTreeNode.getCurrency());
        calContext.setProperty("orgUnitId", unitOrgTreeNode.getId());
        calContext.setProperty("orgUnitNumber", unitOrgTreeNode.getNumber());
        calContext.setProperty("modelId", ctx.getModelId());
        calContext.setProperty("yearId", ctx.getFyId());
        calContext.setProperty("periodId", ctx.getPeriodId());
        calContext.setProperty("scenarioId", ctx.getScenarioId());
        calContext.setDefaultParamHandle(new AdjustDefaultFormulaValueHandler(calContext, calcPool));
        return calContext;
    }

    /**
     * Turns the calculated lines of one execute-order group into heads and entries, and appends
     * them to the adjusts and entries buffers.
     */
    protected void buildCommonAdjustRecord(final List<CommonAdjustTemplateModel> models, CalcLinePool calcPool) {
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
        Map<Long, Map<String, Pair<CommonAdjustTemplateModel, CalcLine>>> groupBalanceLineMap = new HashMap<>(16);
        AdjustBuilder<IAdjustHead> adjustBuilder = new AdjustBuilder<>(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), AdjustHeadDyn::new);
        // Registered before any head is created, so every finished head gets its balance lines
        // from groupBalanceLineMap by head id.
        adjustBuilder.addSingleAdjustAfterHandler(adjustHead -> genAdjustBalanceLineData(adjustBuilder, groupBalanceLineMap, adjustHead));
        // Numbers are assigned later, in saveData, by batchSetNumbers.
        adjustBuilder.setCodeRuleFunc(String[]::new);
        for (CommonAdjustTemplateModel template : models) {
            // Templates without any calculated line in the pool produce no head.
            List<CalcLine> entries = calcPool.searchByTmpId(template.getId());
            if (CollectionUtil.isEmpty(entries)) {
                continue;
            }
            // Fills the Year, Scenario and Period common dimensions before any head copies them in
            // genHeadDyna.
            fillTemplateModel(template);
            // Relational processes put all orgs of the template into one head; otherwise each org
            // gets its own head.
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
            Map<Long, List<CalcLine>> orgMap = new LinkedHashMap<>(16);
            entries.forEach(e -> orgMap.computeIfAbsent(e.getOrgId(), v -> new ArrayList<>()).add(e));
            // With the BALANCE type, balance lines are keyed by group number; with other types
            // they are keyed by org number.
            boolean isDEblance = BalanceTypeEnum.BALANCE.getIndex() == template.getBalancetype();
            // The currency used for rounding is the template's pre-conversion currency when
            // multiplecurrency is "1", and the entity's currency otherwise.
            String currencyNum = "1".equals(template.getMultiplecurrency()) ? MemberReader.findCurrencyMemberById(ctx.getModelNum(), Long.valueOf(template.getCvtBeforeCurrencyId())).getNumber() : unitOrgTreeNode.getCurrency();
            if (hasMerge) adjustBuilder.newAdjustHead(adjustHead -> genHeadDyna(template, adjustHead));
            // For a merged head each org gets its own group G1, G2 and so on; for per-org heads
            // the counter never moves, so every head uses G1.
            AtomicInteger groupIndex = new AtomicInteger(1);
            orgMap.forEach((orgId, lines) -> {
                if (!hasMerge) adjustBuilder.newAdjustHead(adjustHead -> genHeadDyna(template, adjustHead));
                lines.forEach(line -> {
                    String groupNum = "G".concat("" + groupIndex.get());
                    // computeIfAbsent also stores an empty group number into the row data when
                    // none is set.
                    String templGroupNum = line.getEntry().getRowData().computeIfAbsent("groupnum", r -> "").toString();
                    // A template group number is appended to the generated one, for example G2 and
                    // A giving G2.A.
                    if (StringUtils.isNotEmpty(templGroupNum)) groupNum = groupNum.concat(".").concat(templGroupNum);//重新处理分组编号
                    if (line.getEntry().isBalanceLine()) {//平衡行单独处理--并记录对应节点信息
                        // The balance line is recorded under the id of the head currently being
                        // built, so the after-handler can find it when that head is finished.
                        groupBalanceLineMap.computeIfAbsent(adjustBuilder.getCurrent().getId(), k -> new HashMap<>(16))
                                .put(isDEblance ? groupNum : (MemberReader.findEntityMemberById(ctx.getModelId(), orgId)).getNumber(), Pair.onePair(template, line));
                    } else {
                        // Zero-valued lines create no entry, except in debug mode, where every
                        // line is kept.
                        if (isDebugModel || (line.getValue() != null && line.getValue().compareTo(BCMConstant.Zero) != 0)) {//调试模式下全新生成
                            IDNumberTreeNode accountNode = MemberReader.findMemberById(ctx.getModelNum(), "bcm_accountmembertree", (Long) line.getEntry().getRowData().get("Account"));
                            // Rounds half-up to the scale configured for the currency and account,
                            // for example 12.345 with scale 2 giving 12.35.
                            line.setValue(line.getValue().setScale(CurrencyScaleHandler.getNewCurrencyScale(ctx.getModelId(), ctx.getScenariodNum(), currencyNum, accountNode.getNumber()).intValue(), RoundingMode.HALF_UP));
                            adjustBuilder.addEntry(groupNum, (adjustHead, adjustData) -> genEntryDyna(hasMerge, template, line, adjustData));
                        }
                    }
                });
                if (hasMerge) groupIndex.getAndIncrement();
            });
        }
        // p1 holds the built heads and p2 maps each head id to its entry rows.
        Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> adjustPs = adjustBuilder.buildDynamic();
        final Set<Long> adjustIds = adjustPs.p2.keySet();
        // Keeps permission classes only for heads present in the build result; the loop walks a
        // copy of the keys so entries can be removed.
        Iterator<Long> iterator = new HashSet<>(permClassCopyMap.keySet()).iterator();
        while (iterator.hasNext()) {
            Long next = iterator.next();
            if (!adjustIds.contains(next)) {
                permClassCopyMap.remove(next);
            }
        }
        adjusts.addAll(adjustPs.p1);
        // adjusts holds only this group's heads at this point, because saveData cleared the
        // previous group's.
        for (DynamicObject adjust : adjusts) {
            Collection<DynamicObject> adjustDatas = adjustPs.p2.get(adjust.getLong("id"));
            AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(adjust, adjustDatas,false);
            // Multi-currency handling may add currency copies and rate-difference rows to the
            // entries saved for this head.
            this.entries.addAll(dealMutiCurrencyEntries(adjust, (List<DynamicObject>) adjustDatas));
        }
    }

    /**
     * Applies only to multi-currency heads of a non-leaf entity; otherwise the rows are returned
     * unchanged. Each row is followed by one copy per currency in the set, so two rows and a
     * two-currency set give six rows. The full list is then converted, and rate-difference rows
     * are created from it.
     */
    private List<DynamicObject> dealMutiCurrencyEntries(DynamicObject elim, List<DynamicObject> tempResult) {
        if (!unitOrgTreeNode.isLeaf() && elim.getBoolean("multiplecurrency")) {//多币处理
            List<DynamicObject> entries = new ArrayList<>(tempResult.size() * 3);
            for (DynamicObject dy : tempResult) {
                entries.add(dy);
                Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(ctx.getModelId(), unitOrgTreeNode.getId(), elim.getString("bussnesstype"));
                for (Long curId : currencySet) {
                    DynamicObject otherCurrDy = AdjustOperationHelper.copyDynamicObject(dy, false);
                    otherCurrDy.set("currency", curId);
                    otherCurrDy.set("isdefaultcurrency", 0);
                    entries.add(otherCurrDy);
                }
            }
            adjConvertSer.batchConvert(entries);
            return createRateDiffSer.createRateDiffSingleElim(entries, true);
        }
        return tempResult;
    }

    /**
     * Year, Scenario and Period take the context's ids; every other common dimension keeps the
     * member set on the template.
     */
    private void fillTemplateModel(CommonAdjustTemplateModel template) {
        template.getCommDimensionEntries().forEach(com -> {
            Member m = new Member();
            //时间特殊处理-时间公共维度只有一个成员.
            if ("Year".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getFyId());
                com.setMember(m);
            } else if ("Scenario".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getScenarioId());
                com.setMember(m);
            } else if ("Period".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getPeriodId());
                com.setMember(m);
            }
        });
    }

    /**
     * Head id to permission class id; filled in genHeadDyna, pruned after each build and read in
     * saveData.
     */
    private final Map<Long, Long> permClassCopyMap = new HashMap<>(100);

    protected void genHeadDyna(CommonAdjustTemplateModel template, IAdjustHead adjustHead) {
        adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.COMMONADJUST);
        BusinessTypeEnum buss = BusinessTypeEnum.searchByName(template.getBussnesstype());
        // The head name is the template name followed by _ and the year number.
        adjustHead.setName(template.getName() + "_" + ctx.getFyNum());
        adjustHead.setBussnesstype(buss);
        // Heads start as temp-save; saveData later locks them as saved or passes them on for
        // audit.
        adjustHead.setStatus(RptAdjustStatusEnum.TEMPSAVE);
        adjustHead.set("multiplecurrency", template.getMultiplecurrency());
        adjustHead.setCvtBeforeCurrency(template.getCvtBeforeCurrencyId());
        adjustHead.setEntity(unitOrgTreeNode.getId());
        adjustHead.setJournaltype(JournalTypeEnum.getEumByKey(template.getJournaltype() + ""));
        adjustHead.setBalancetype(BalanceTypeEnum.getEnumByIndex(template.getBalancetype()));
        adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.searchByStatus(template.getLinkCreateType()));
        adjustHead.setDescription(ResManager.loadKDString("自动生成-调整底稿分录", "AdjustBatchCreateCommonEntryOperation_2", "fi-bcm-business", new Object[0]));
        adjustHead.set("entrysource", "0");
        adjustHead.setSourceType(ElimRptAdjSourceTypeEnum.COMMON_PAPER);
        // extendfrom and extend hold the template number and id; deleteAllAutoCommonAdjust and
        // collectManualChangedTmp find generated heads through these fields on the next run.
        adjustHead.set("extendfrom", template.getNumber());
        adjustHead.set("extend", template.getId());
        adjustHead.set("templatecatalog", template.getAdjustCatalogId());

        // The template's permission class is a JSON object; its id is remembered so saveData can
        // copy it to the new head.
        if (template.getPermClass() != null) {
            permClassCopyMap.put(adjustHead.getId(), ((JSONObject) template.getPermClass()).getLong("id"));
        }

        template.getCommDimensionEntries().forEach(comm -> {
            adjustHead.addCommonPageMemberDim(comm.getDimension().getId(), comm.getMember().getId(), comm.getSeq());
        });
        template.getSpreadDimensionEntries().forEach(spreadDimensionEntry -> {
            adjustHead.addSpreadMemberDim(spreadDimensionEntry.getDimension().getId(),
                    spreadDimensionEntry.getSeq());
        });
    }

    /**
     * Fills one entry from a calculated line: spread dimension values come from the template row,
     * the entity is the line's org, and the amount goes to debit or credit according to the row's
     * direction.
     */
    protected void genEntryDyna(boolean hasMerge, CommonAdjustTemplateModel template, CalcLine line, IAdjustEntry adjustData) {
        template.getSpreadDimensionEntries().forEach(spread -> {
            // Each spread dimension's value is written to the entry field that the dimension maps
            // to.
            adjustData.set(ctx.getSctx().getDimensionByNumber(spread.getDimension().getNumber()).getFieldmapped(), line.getEntry().getRowData().get(spread.getDimension().getNumber()));
        });
        adjustData.setEntity(line.getOrgId());
        // Merged heads record the unit entity as merge and use its currency. Per-org entries
        // derive the currency from the org, the process and the entry's current currency.
        if (hasMerge) {
            adjustData.setMerge(unitOrgTreeNode.getId());
            adjustData.setCurrencyId(MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), unitOrgTreeNode.getCurrency()).getId());
        } else {
            IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(ctx.getModelNum(), adjustData.getCurrencyId());
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", adjustData.getEntity());
            IDNumberTreeNode processNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Process", adjustData.getProcessId());
            String currencyNum = (String) TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, ctx.getModelId(), processNode.getNumber(), curNode.getNumber()).p2;
            adjustData.setCurrencyId(MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), currencyNum).getId());
        }
        adjustData.setDescription(line.getEntry().getRowData().computeIfAbsent("description", k -> "").toString());
        String calculatecontent = line.getEntry().getRowData().computeIfAbsent("calculatecontent", k -> "").toString();
        // The debug formula is appended in brackets, for example net[a+b=1+2].
        if (!StringUtils.isEmpty(line.getDebugFormula()))
            calculatecontent = calculatecontent.concat("[").concat(line.getDebugFormula()).concat("]");
        adjustData.set("calculatecontent", calculatecontent);
        adjustData.setEntrySource(EntrySourceEnum.MANUALCREATE);
        if (line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS) {
            adjustData.setDebit(line.getValue());
        } else {
            adjustData.setCredit(line.getValue());
        }
        adjustData.set("ruleexpr", line.getRuleExpr());
        adjustData.set("entrysource", 10);
        // Resolves MyCompany variables still left on the entry row.
        AdjustOperationHelper.transformMyCompanyVars(ctx.getModelNum(), adjustData.genDynamic());
    }

    /**
     * Runs for each finished head and adds one balance entry for every group the balance check
     * reports. Heads without entries are skipped, and an UNBALANCE head with no balance lines
     * needs none. An UNBALANCE head that has balance lines is checked as BALANCEWITHORG.
     */
    private void genAdjustBalanceLineData(AdjustBuilder<IAdjustHead> adjustBuilder, Map<Long, Map<String, Pair<CommonAdjustTemplateModel, CalcLine>>> groupBalanceLineMap, IAdjustHead adjustHead) {
        if (adjustHead.getEntrys().isEmpty())
            return;//空单据跳出
        // remove both fetches this head's balance lines and drops them from the shared map.
        Map<String, Pair<CommonAdjustTemplateModel, CalcLine>> groupBalanceMap = groupBalanceLineMap.remove(adjustHead.getId());//获取平衡行
        Pair<DynamicObject, Collection<DynamicObject>> pair = adjustHead.genDynamic();
        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(pair.p1.getInt("balancetype"));
        boolean isNoBalance = BalanceTypeEnum.UNBALANCE.getIndex() == balanceTypeEnum.getIndex();
        if (isNoBalance && (groupBalanceMap == null || groupBalanceMap.isEmpty()))
            return;//不平不需要平衡行,跳出
        if (isNoBalance) balanceTypeEnum = BalanceTypeEnum.BALANCEWITHORG;
        boolean balanceFlag = adjustBalanceCheckService.computeIfNoBalance(balanceTypeEnum, pair.p1, pair.p2, e -> {
            // The callback receives each reported group with its key, rows and difference sum; the
            // key selects the matching balance line.
            Pair<CommonAdjustTemplateModel, CalcLine> balanceTmplLine = groupBalanceMap != null ? groupBalanceMap.get(e.getGroupKey()) : null;
            // A required balance line is missing: the head stays temp-save, and its id is recorded
            // so saveData neither audits nor locks it.
            if (balanceTmplLine == null && !isNoBalance) {
                adjustHead.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                noBlAdjustIds.add(adjustHead.getId());
            } else if (balanceTmplLine != null) {
                List<DynamicObject> rows = e.getRows();
                DynamicObject dy = rows.get(rows.size() - 1);
                // The balance entry joins the group of that group's last row.
                String groupnum = dy.getString("groupnum");
                boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjustHead.getProcess());
                CalcLine balanceLine = balanceTmplLine.p2;
                BigDecimal diffSum = e.getDiffSum();
                // The line takes the difference sum, negated for the debit direction; a sum of 100
                // gives a 100 credit or a -100 debit.
                balanceLine.setValue(balanceLine.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? diffSum.negate() : diffSum);
                adjustBuilder.addEntry(groupnum, (adjust, adjustData) -> {
                    genEntryDyna(hasMerge, balanceTmplLine.p1, balanceTmplLine.p2, adjustData);
                    adjustBalanceCheckService.resetAdjustDataMoneyRedirect(adjustData.genDynamic());
                    // 此处修改行号
                    List<IAdjustEntry> groupEntries = adjust.getEntrys().stream().filter(a -> a.get("groupnum").toString().equals(groupnum)).collect(Collectors.toList());
                    // The balance entry goes directly after the group's last entry, for example
                    // show sequence 4 giving 5.
                    Integer showseq = (Integer) groupEntries.get(groupEntries.size() - 1).get("showseq");
                    adjustData.set("showseq", showseq + 1);
                });
            }
        });
        // When the check reported a change, the entries are re-sequenced by group.
        if (balanceFlag) AdjustConvertUtil.setAdjustDataShowSeq(adjustHead.genDynamic().p2, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
    }

    /**
     * Saves the current group and then clears the buffers, so it must follow exactly one
     * buildCommonAdjustRecord call.
     */
    protected void saveData() {
        generatCount += adjusts.size();
        if (!adjusts.isEmpty()) {
            // Numbers are assigned before the heads are written, since the builder assigned none.
            AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", adjusts);
            BusinessDataWriter.save(adjusts.get(0).getDataEntityType(), adjusts.toArray());
            adjusts.forEach(elim -> {
                Long permClassId = permClassCopyMap.get(elim.getLong("id"));
                if (permClassId != null) {
                    // Copies the template's permission class onto each new head that had one.
                    PermClassEntityHelper.savePermClass("bcm_rptadjust", elim.getLong("id"), ctx.getModelId(), permClassId);
                }
            });
        }
        if (!entries.isEmpty()) SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        //分录生成锁定校验
        List<Long> auditElimIds = adjusts.stream().filter(e -> !noBlAdjustIds.contains(e.getLong("id"))).map(e -> e.getLong("id")).collect(Collectors.toList());
        // Heads created with AUTOCREATEADJUST get linkage entries built, and a mapping from source
        // head to linkage head.
        List<Long> sourceIds = adjusts.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype"))).map(e -> e.getLong("id")).collect(Collectors.toList());
        Map<Long, Long> sourceId2LinkageIdMap = Collections.emptyMap();
        if (!sourceIds.isEmpty()) {
            LinkageMappingService linkageMappingService = new LinkageMappingService(ctx.getModelId(), ctx.getFyId(), ctx.getScenarioId(), ctx.getPeriodId(), sourceIds, false);
            LinkageDataCollector linkageDataCollector = linkageMappingService.buildAutoElimLinkage();
            sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
            // Linkage rows are added to entries so the lock check below covers them as well.
            entries.addAll(linkageDataCollector.getCreateLinkageDatas());
            if (linkageDataCollector.getRetainHistoryLinkDatas() != null)
                entries.addAll(Arrays.asList(linkageDataCollector.getRetainHistoryLinkDatas()));
        }
        // Rows of the returned table are head ids whose new data falls in a stage-locked range.
        HashBasedTable<Long, Long, List<String>> newLockScope = AdjustOperationHelper.batchCheckOlapDataLock(ResManager.loadKDString("通用分录模板（生成新分录）", "AdjustBatchCreateCommonEntryOperation_16", "fi-bcm-business", new Object[0]), ctx, entries, null);
        Set<DynamicObject> toSaveStatusSet = new HashSet<>(16);
        Long linkId = 0L;
        for (DynamicObject elim : adjusts) {
            Long elimId = elim.getLong("id");
            linkId = sourceId2LinkageIdMap.getOrDefault(elimId, 0L);
            // Unbalanced heads are left as temp-save and are not audited.
            if (noBlAdjustIds.contains(elimId)) {
                //待操作列表移除
                auditElimIds.remove(elimId);
                continue;
            } else if (newLockScope.containsRow(elimId)) {
                elim.set("status", RptAdjustStatusEnum.SAVE.status());
                toSaveStatusSet.add(elim);
                auditElimIds.remove(elimId);
                debugLogCollector.addErrorLog(ResManager.loadKDString("存在分录数据已经分阶段锁定，已自动转为保存，如下所示 : ", "AdjustBatchCreateCommonEntryOperation_17", "fi-bcm-business", new Object[0]), String.format(ResManager.loadKDString("模板%1$s[%2$s]", "InvElimGenerateService_15", "fi-bcm-business", new Object[0]), elim.getString("extendfrom"), newLockScope.row(elimId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
            } else if (newLockScope.containsRow(linkId)) {
                //待操作列表移除
                elim.set("status", RptAdjustStatusEnum.SAVE.status());
                toSaveStatusSet.add(elim);
                auditElimIds.remove(elimId);
                debugLogCollector.addErrorLog(ResManager.loadKDString("存在分录数据已经分阶段锁定，已自动转为保存，如下所示 : ", "AdjustBatchCreateCommonEntryOperation_17", "fi-bcm-business", new Object[0]), String.format(ResManager.loadKDString("模板(联动)%1$s[%2$s]", "AdjustBatchCreateCommonEntryOperation_14", "fi-bcm-business", new Object[0]), elim.getString("extendfrom"), newLockScope.row(linkId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
            } else if (LongUtil.isvalidLong(linkId)) {
                //联动分录再处理
                auditElimIds.add(linkId);
            }
        }
        if (!toSaveStatusSet.isEmpty())
            SaveServiceHelper.update(toSaveStatusSet.toArray(new DynamicObject[0]));
        if (!auditElimIds.isEmpty()) {
            // Sends the remaining head ids to doSysToMdd with its flag set to true.
            AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), auditElimIds, true);
        }
        debugLogCollector.end("");
        // Clears the buffers so the next group starts empty.
        adjusts.clear();
        entries.clear();
    }

    /**
     * Returns a copy of the explicit process list when one is set; otherwise the list is chosen by
     * elimTemplateType.
     */
    private List<String> getProcesses() {
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        } else {
            List<String> process;
            switch (elimTemplateType) {
                case 1:
                    process = InvProcessEnum.getAllNumber();
                    // Removes the adjust process numbers from the full invest process list.
                    process.removeAll(InvProcessEnum.getAllADJNumber());
                    break;
                case 2:
                    process = Lists.newArrayList("RAdj", "ERAdj");
                    break;
                default:
                    process = Lists.newArrayList("IRpt", "ADJ", "EJE", "EOE", "EOther");
                    break;
            }
            return process;
        }
    }

    /**
     * Overrides elimTemplateType for every process query; set it before generate, and pass null to
     * return to the type-based list.
     */
    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }
}
