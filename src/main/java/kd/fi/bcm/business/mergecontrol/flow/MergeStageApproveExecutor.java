/*
 * Runs one stage approval step of the merge control flow for a batch of organizations. init loads
 * period status, merge control data, the current stage's status rows and the flow tasks for the
 * chosen EC or PC side. check runs each sorted organization through period, currency, duplicate,
 * permission and status rules, records a message or error for any it skips, and fills checkedList
 * with the rest. submit writes a new flow task per checked organization, saves or updates its
 * stage status row and applies the lock scope, all in one transaction. The fields that init fills
 * are read by check and submit, so init has to run before them.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 阶段审批
 */
public class MergeStageApproveExecutor extends AbstractMergeFlowExecutor {

    public static final Log logger = LogFactory.getLog(MergeStageApproveExecutor.class);
    /**
     * Keyed by organization id, this holds the stage status row whose lockstage id equals the
     * current stage, taken from the EC or PC list as "isEc" selects. If several rows of one
     * organization match, the last one seen wins. submit updates these rows and creates a new row
     * for any organization missing here.
     */
    private final Map<Long, DynamicObject> stageMap = new HashMap<>(16);
    //数据锁定方案id
    private long dataLockPlanId = 0;
    // 阶段层级与阶段id的映射
    private final Map<String, Long> stageLevelMap = new TreeMap<>();
    // 开启阶段流控制
    private boolean isCheckByStageLevel = false;

    /**
     * Takes the parent's level groups and re-keys them with a descending comparator, so the
     * largest key is processed first. For example, keys 1, 2 and 3 come out as 3, 2, 1.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        //按层级倒排序
        TreeMap<Integer, List<DynamicObject>> treeMap = new TreeMap<>((o1, o2) -> o2 - o1);
        treeMap.putAll(orgGroup);
        return treeMap;
    }

    /**
     * Loading only happens when the context carries a stage. Without one, stageMap, taskMap,
     * stageLevelMap and dataLockPlanId are not filled here, and check later rejects the run with
     * NONE_STAGE. The stage-sequence flag and the CM024 report-submit settings are read in either
     * case.
     */
    @Override
    protected void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");

        long stageId = getStageId();

        if(stageId > 0){

            List<Long> orgIds = this.sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            Set<String> orgNumbers = this.sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());

            // These are the organization numbers whose period data status is open. check consults
            // them only when CM012 is on.
            periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
            OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
            mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds);

            // Task ids are collected from every stage row of the chosen side, not only the current
            // stage's, so a single query can load all of them into taskMap.
            Set<Long> taskIds = new HashSet<>(orgIds.size());
            mcDataMap.forEach((orgId, mergeData) -> {
                if ("EC".equals(ecOrPc)) {
                    List<DynamicObject> ecStageMergeData = mergeData.getEcStageMergeDataList();
                    for (DynamicObject stageData : ecStageMergeData) {
                        taskIds.add(stageData.getLong("flowtask.id"));
                        if (stageId == stageData.getLong("lockstage.id")) {
                            stageMap.put(orgId, stageData);
                        }
                    }
                } else {
                    List<DynamicObject> pcStageMergeData = mergeData.getPcStageMergeDataList();
                    for (DynamicObject stageData : pcStageMergeData) {
                        taskIds.add(stageData.getLong("flowtask.id"));
                        if (stageId == stageData.getLong("lockstage.id")) {
                            stageMap.put(orgId, stageData);
                        }
                    }
                }
            });

            DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
            // taskMap is keyed by task id. check looks up an organization's existing stage task
            // here and treats a miss as NONE_TASK.
            taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));

            // 获取数据锁定方案对象、阶段层级映射
            Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, scenarioId, yearId, periodId);
            // The plan id and level map are stored only when a plan exists (p1 > 0); otherwise
            // dataLockPlanId stays 0 and is written as such on each task. Each tuple maps its
            // level string p2 to stage id p1. Because the TreeMap orders keys as strings, "10"
            // sorts before "2".
            if(dataLockPlanInfo.p1 > 0) {
                this.dataLockPlanId = dataLockPlanInfo.p1;
                dataLockPlanInfo.p2.forEach(r-> stageLevelMap.put(r.p2, r.p1));
            }
        }

        // 是否开启阶段流控制
        isCheckByStageLevel = ConfigServiceHelper.getBoolParam(modelId, "isValidateStageSeq");
        // When report-submit checking is on, the organizations exempt from it are loaded for the
        // same model, scenario, year and period.
        checkReportSubmit = ConfigServiceHelper.getCM024CheckReportSubmit(modelId);
        if (checkReportSubmit) {
            notCheckReportSubmitOrgNumbers = ConfigServiceHelper.getCM024IgnoreCheckOrg(modelId, scenarioId, yearId, periodId);
        }
    }

    /**
     * Each organization either gets a skip message through result.add, an error through
     * result.addError, or is appended to checkedList. The first rule that fails decides which
     * message the organization receives, so the order of the checks matters.
     */
    @Override
    protected ResultBox check() {
        ResultBox result = ResultBox.of();

        // An empty selection returns an informational message rather than an error, before
        // checkedList is rebuilt.
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }

        DynamicObject flowStep = ctx.getFlowStep();
        if (flowStep == null) {
            result.addError(MergeMessage.NONE_STEP.getText());
            return result;
        }

        long stageId = this.getStageId();
        // A stage id of 0 means ctx.getStage() returned null.
        if ( stageId == 0) {
            result.addError(MergeMessage.NONE_STAGE.getText());
            return result;
        }

        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        long stepId = flowStep.getLong("id");
        int stepSort = flowStep.getInt("sort");
        Map<String, Object> resultMap = ctx.getDataMap();

        String opType = (String) resultMap.get("stageoptype");
        String ecOrPc = (String) resultMap.get("isEc");
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        Map<String, DynamicObject> org2Perm = mergeService.getApprPerm(modelId, orgNumbers);
        // checkedList is rebuilt on every call, sized for the whole selection.
        checkedList = new ArrayList<>(sortOrg.size());
        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");

            // 期间未开启的组织跳过
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                // The organization is skipped with a message only; the remaining organizations are
                // still checked.
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            boolean isLeaf = org.getBoolean("isleaf");

            // The organization's own currency is the EC currency. Its parent's currency, when
            // there is a parent, serves as the PC currency.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();
            String pcCurrency = null;
            if(orgNode.getParent() != null){
                pcCurrency = orgNode.getParent().getCurrency();
            }

            //顶级单位提交pc，阻断
            if ("PC".equals(ecOrPc)) {
                // A PC submit is blocked for an organization directly under the "Entity" member.
                // It is also skipped when both currencies match: for example, an EC of CNY under a
                // CNY parent has no separate PC to submit.
                if(orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())){
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                } else if(Objects.equals(ecCurrency, pcCurrency)){
                    // pc 和 ec 币种相同，无需提交，跳过
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }
            }

            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            boolean isCheckMergeStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByMergeStatus");

            // 加载阶段状态
            Map<Long, StageMcStatus> stageMergeStatusMap = mergeData.getStageMergeStatusMap();
            // An organization with no status for this stage falls back to the default status, so
            // the later flow checks read that default as-is.
            StageMcStatus stageMcStatus = stageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);

            // 相同组织不同币种去重
            String org_currency_stage_key;
            // The key has the form number|currency|stage, for example "A01|CNY|123". The key is
            // claimed before the permission and status checks run. A later entry with the same key
            // is therefore skipped silently, even if the first entry went on to fail.
            if ("EC".equals(ecOrPc)) {
                org_currency_stage_key = orgNumber + '|' + ecCurrency + '|' + stageId;
            } else {
                org_currency_stage_key = orgNumber + '|' + pcCurrency + '|' + stageId;
            }
            if (!dealOrgNumber.add(org_currency_stage_key)) {
                continue;
            }

            // 权限
            if (!mergeService.checkApprPerm(org2Perm, orgNumber, stepId)) {
                result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                continue;
            }

            // 当前流程状态是否允许提交
            if (this.isOpECFlow()) {
                // 任务已存在
                long stageTaskId = stageMcStatus.getEcFlowTaskId();
                // An existing EC task for this stage must sit at a lower step sort than the
                // current step. For example, a task at sort 2 checked against step sort 2 yields
                // MUST_HIGN.
                if (stageTaskId != 0) {
                    DynamicObject curTask = taskMap.get(stageTaskId);
                    if (curTask == null) {
                        logger.debug("Flow task is not exist");
                        result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                        continue;
                    }
                    if (curTask.getInt("flowstep.sort") >= stepSort) {
                        result.add(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                        continue;
                    }
                }

                // 上一阶段已提交
                Long lastStageId = this.getLastStageId(stageId);
                // lastStageId is 0 when stage-sequence checking is off or the current stage is
                // first or not in the level map. In that case the previous-stage rule is not
                // applied.
                if(lastStageId > 0){
                    StageMcStatus lastStageMcStatus = stageMergeStatusMap.getOrDefault(lastStageId, StageMcStatus.DefaultStageMcStatus);
                    if (!lastStageMcStatus.getFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.LAST_STAGE_NOT_SUBMIT.getText(), orgNumber));
                        continue;
                    }
                }

                // 当前阶段未审批
                if (stageMcStatus.getFlow().isFlowSubmit()) {
                    result.addError(String.format(MergeMessage.STAGE_HAS_SUBMIT.getText(), orgNumber));
                    continue;
                }

                // A leaf organization only needs a successful calculation. A non-leaf organization
                // also needs a successful merge, but only when isFlowCommitByMergeStatus is on.
                if (isLeaf && !mcStatus.getCalculate().isSuccess()) {
                    result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                    continue;
                }

                // 有下级组织,检查是否合并过,检查枚举状态
                if (!isLeaf) {
                    if (isCheckMergeStatus && !mcStatus.getMergeStatus().isSuccess()) {
                        result.addError(String.format(MergeMessage.NOT_MERGE.getText(), orgNumber));
                        continue;
                    }

                    // 检查运算状态
                    if (!mcStatus.getCalculate().isSuccess()) {
                        result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                        continue;
                    }
                }

                // 有下级组织且合并范围是SIRPT, 必须所有下级都Pc提交, 否则不允许提交Ec
                if (!isLeaf) {
                    // These sub-level checks run only for non-leaf organizations whose merge
                    // source is SIRpt. Sub-organizations are always checked through
                    // checkSubLevelForStage, while their PC status is checked only when the
                    // operation type is COMMIT.
                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenarioId, yearId, periodId, orgId);
                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                    if (isSIRpt) {
                        String subOrgNumber = mergeService.checkSubLevelForStage(modelId, scenarioId, yearId, periodId, orgId, stepSort, stageId);
                        if (StringUtils.isNotEmpty(subOrgNumber)) {
                            result.add(String.format(MergeMessage.CANT_HIGN.getText(), orgNumber, subOrgNumber));
                            continue;
                        }
                        // 提交需要校验PC状态是否提交
                        if(StageOpTypeEnum.COMMIT.getCode().equals(opType)){
                            String subOrgNotCommitNumber = mergeService.checkSubPcStatusForStage(modelId, scenarioId, yearId, periodId, orgId, stageId);
                            if (StringUtils.isNotEmpty(subOrgNotCommitNumber)) {
                                result.add(String.format(MergeMessage.HAS_PCNOTCOMMIT.getText(), orgNumber, subOrgNotCommitNumber));
                                continue;
                            }
                        }
                    }
                }

                // 报表提交检查
                if (checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)){
                    // 找到本币的id，因为 EC 是本币
                    String modelNumber = MemberReader.findModelNumberById(modelId);
                    // The EC report check uses the organization's own currency. If that currency
                    // member is not found, the report check is skipped and the organization can
                    // still pass.
                    IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", orgNode.getCurrency());
                    if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                        // 检查提交
                        List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatusWithCurrencyAndStage(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), stageId);
                        if(!notSubmitReportNumber.isEmpty()){
                            result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                            continue;
                        }
                    }
                }
            } else {
                // 任务已存在
                long stageTaskId = stageMcStatus.getPcFlowTaskId();
                // The PC branch applies the same existing-task rule, but uses the stage's PC task
                // id.
                if (stageTaskId != 0) {
                    DynamicObject curTask = taskMap.get(stageTaskId);
                    if (curTask == null) {
                        logger.debug("Flow task is not exist");
                        result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                        continue;
                    }
                    if (curTask.getInt("flowstep.sort") >= stepSort) {
                        result.add(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                        continue;
                    }
                }

                // 上一阶段,PC已提交
                Long lastStageId = this.getLastStageId(stageId);
                if(lastStageId > 0){
                    StageMcStatus lastStageMcStatus = stageMergeStatusMap.getOrDefault(lastStageId, StageMcStatus.DefaultStageMcStatus);
                    // A PC submit needs, in order: the previous stage's PC flow submitted, the
                    // current stage's PC flow not yet submitted, the current stage's EC flow
                    // already submitted, and a successful conversion.
                    if (!lastStageMcStatus.getPcFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.LAST_STAGE_PC_NOT_SUBMIT.getText(), orgNumber));
                        continue;
                    }
                }

                // 当前阶段,PC未提交
                if (stageMcStatus.getPcFlow().isFlowSubmit()) {
                    result.addError(String.format(MergeMessage.STAGE_HAS_PC_SUBMIT.getText(), orgNumber));
                    continue;
                }

                // 当前阶段,EC已提交
                if (!stageMcStatus.getFlow().isFlowSubmit()) {
                    result.add(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                    continue;
                }

                // 检查转换
                if (!mcStatus.getConvert().isSuccess()) {
                    result.add(String.format(MergeMessage.NOT_CONVERT.getText(), orgNumber));
                    continue;
                }

                // 报表提交检查
                if (checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)){
                    // 找到上级币种的id，因为 PC 是报表币
                    IDNumberTreeNode parent = orgNode.getParent();
                    // The PC report check uses the parent's currency. It is skipped when the
                    // parent is missing or is the "Entity" member, since PC is reported in the
                    // parent's currency.
                    if(parent != null && !"Entity".equals(parent.getNumber())){
                        String modelNumber = MemberReader.findModelNumberById(modelId);
                        IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", parent.getCurrency());
                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                            // 检查提交
                            List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatusWithCurrencyAndStage(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId(), stageId);
                            if(!notSubmitReportNumber.isEmpty()){
                                result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                                continue;
                            }
                        }
                    }
                }
            }

            // Only organizations that pass every rule for their EC or PC branch reach this line.
            checkedList.add(org);
        }
        return result;
    }

    /**
     * For each checked organization, submit generates a fresh global id. The same id is stored as
     * the stage row's flowtask and as the new task record's id, which links the status row to its
     * latest task.
     */
    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        // With nothing checked, an empty result is returned and no transaction is opened.
        if (checkedList.isEmpty()) {
            return result;
        }

        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        // check appends to checkedList only after confirming a flow step exists, so getFlowStep()
        // is expected to be non-null here.
        long stepId = ctx.getFlowStep().getLong("id");

        long stageId = this.getStageId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");
        String opType = (String) resultMap.get("stageoptype");

        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcSaveList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcUpdateList = new ArrayList<>(checkedList.size());
        List<Pair<String, String>> currencyOrgPairList = new ArrayList<>(checkedList.size());

        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");

            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);
            // 阶段主表MC状态
            DynamicObject mcData;
            // The EC or PC master row supplies the mergecontrol id, the task's bizid and the
            // currency/org pair passed to the lock-scope call.
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            currencyOrgPairList.add(Pair.onePair(mcData.getString("currencynumber"), mcData.getString("orgnumber")));

            // 阶段MC状态，不存在则新建
            DynamicObject stageMcData = stageMap.get(memberId);
            long lastTaskId = 0;
            long lastStepId = 0;
            boolean isNewAdd = false;
            // When an organization has no row for this stage, a new row gets its own id and the
            // stage, and its task's lasttask and laststep stay 0. An existing row instead
            // contributes its previous task and step, so the new task chains back to them.
            if (stageMcData == null) {
                stageMcData = BusinessDataServiceHelper.newDynamicObject("bcm_stagecontrolstatus");
                stageMcData.set("id", GlobalIdUtil.genGlobalLongId());
                stageMcData.set("lockstage", stageId);
                isNewAdd = true;
            }else{
                // 获取上一个任务对象及步骤对象
                lastTaskId = stageMcData.getLong("flowtask.id");
                lastStepId = stageMcData.getLong("flowtask.flowstep.id");
            }


            // These fields are set on new and existing rows alike, and each row then goes to the
            // save list or the update list according to isNewAdd.
            stageMcData.set("model", modelId);
            stageMcData.set("mergecontrol", mcData.getLong("id"));
            stageMcData.set("flowtask", taskId);
            stageMcData.set("flowstatus", opType);
            stageMcData.set("modifier", UserServiceHelper.getCurrentUserId());
            stageMcData.set("modifytime", TimeServiceHelper.now());
            if(isNewAdd){
                mcSaveList.add(stageMcData);
            }else{
                mcUpdateList.add(stageMcData);
            }


            // 流程记录
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
            // Each task records the step, the operation type taken as the action, the current
            // user, the time, the opinion, the trace id, the data lock plan and the stage.
            task.set("id", taskId);
            task.set("bizid", mcData.getLong("id"));
            task.set("flowstep", stepId);
            task.set("laststep", lastStepId);
            task.set("lasttask", lastTaskId);
            task.set("action", opType);
            task.set("actor", UserServiceHelper.getCurrentUserId());
            task.set("finishtime", TimeServiceHelper.now());
            task.set("opinion", opinion);
            task.set("traceid", RequestContext.get().getTraceId());
            task.set("datalockplan", this.dataLockPlanId);
            task.set("lockstage", stageId);
            taskList.add(task);
        }

        // 事务提交
        try (TXHandle tx = TX.required()) {
            // Inside the transaction the writes run in this order: new status rows are saved,
            // existing ones updated, tasks saved, then the lock scope applied. Any exception marks
            // the transaction for rollback and is returned as an error, instead of propagating.
            try {
                if(!mcSaveList.isEmpty()){
                    SaveServiceHelper.save(mcSaveList.toArray(new DynamicObject[0]));
                }
                // 处理更新
                if(!mcUpdateList.isEmpty()){
                    SaveServiceHelper.update(mcUpdateList.toArray(new DynamicObject[0]));
                }
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));

                // 锁定方案锁定
                LockScopeServiceHelper.mergeCommit(modelId, scenarioId, yearId, periodId, stageId, currencyOrgPairList);
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Only the exact value "EC" selects the EC path. Any other value, including null, goes to the
     * PC path.
     */
    private boolean isOpECFlow() {
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        return "EC".equals(ecOrPc);
    }


    /**
     * Returns 0 when the context has no stage. init and check treat 0 as "no stage".
     */
    private long getStageId(){
        // 记录系统设置阶段审批，阶段id
        DynamicObject stage = ctx.getStage();
        if(stage != null){
            return stage.getLong("id");
        }
        return 0;
    }


    // 获取上一阶段ID
    private Long getLastStageId(Long currentStageId){
        // The previous stage is looked up only when stage-sequence checking is on. For example,
        // with level keys "1"→A, "2"→B, "3"→C and current stage C, the index is 2 and B is
        // returned. A stage not in the list leaves the index at 0 and returns 0, just like the
        // first stage. If an id appears twice, its last index is used.
        long lastStageId = 0;
        if(isCheckByStageLevel){
            List<Long> stageIdList = getCurrentStageIdList();

            int currentIndex = 0;
            for (int i = 0; i < stageIdList.size(); i++) {
                if(stageIdList.get(i).equals(currentStageId)){
                    currentIndex = i;
                }
            }

            if(currentIndex > 0){
                lastStageId = stageIdList.get(currentIndex -1);
            }
        }
        return lastStageId;
    }

    /**
     * Lists the stage ids in the ascending string order of their level keys taken from
     * stageLevelMap. The list is empty when init found no data lock plan.
     */
    private List<Long> getCurrentStageIdList(){
        List<Long> stageIdList = new ArrayList<>(5);
        for(Map.Entry<String, Long> entry: stageLevelMap.entrySet()){
            stageIdList.add(entry.getValue());
        }
        return stageIdList;
    }
}
