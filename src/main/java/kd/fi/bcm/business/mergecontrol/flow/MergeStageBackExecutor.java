/*
 * Handles sending merge-control data for one data-lock stage back to its previous state, for a
 * batch of organisations, in either the EC or the PC currency layer. init loads the state that
 * check and submit share: the organisations' merge data, their share-parent rows and parent merge
 * data, the flow tasks involved, the current-stage rows and the stage level order. check then runs
 * per-organisation rules and a write-permission filter, and fills checkedList with the
 * organisations that pass. submit works only on checkedList, so it needs init and check to run
 * first. For each organisation it restores the stage row to its previous task, records a back task
 * and calls the lock-scope back-out, all in one transaction.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Flow executor for the stage back action; the "isEc" entry of the context data map selects the EC
 * or PC path in every phase.
 */
public class MergeStageBackExecutor extends AbstractMergeFlowExecutor {

    /**
     * Parent organisation id to the merge data of that parent; the parents come from the share
     * rows loaded in init and are used by check to compare the parents' stage progress.
     */
    private Map<Long, MergeData> parentDataMap = new HashMap<>(16);

    /** 组织编码-其下共享组织列表 */
    private Map<String, List<DynamicObject>> orgShareMap = new HashMap<>(16);

    /**
     * 阶段驳回时，为 true 则跳过不参与合并的上级单位的校验，默认 false
     */
    private boolean isBackNotCheckNotMergeOrg = false;

    /** 上级组织编码-组织编码-是否参与合并 */
    private Table<String, String, Boolean> orgIsMergeTable = HashBasedTable.create();

    /**
     * 方案应用的组织体系方案Id，为空时不按方案过滤上级单位
     */
    private Set<Long> sceneApplyOrgSchemeIds = new HashSet<>(16);

    /** 组织Id-当前数据锁阶段的被合并数据 */
    private final Map<Long, DynamicObject> stageMap = new HashMap<>(16);
    /** 数据锁方案Id */
    private long dataLockPlanId = 0L;

    /** 记录阶段级别配置: key-级别, value-阶段Id **/
    private final Map<String, Long> stageLevelMap = new TreeMap<>();

    /** 是否按照级别判断校验 **/
    private boolean isCheckByStageLevel = false;

    /**
     * Copies the inherited organisation groups into a TreeMap, so the integer group keys are
     * walked in ascending order.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        return new TreeMap<>(orgGroup);
    }

    @Override
    protected void init() {
        // The model, scenario, year and period ids identify the merge data slice that every load
        // below reads.
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        // "EC" picks the EC stage rows; any other value takes the PC branch below.
        String ecOrPc = (String) resultMap.get("isEc");

        long stageId = this.getStageId();
        // Without a stage in the context nothing is loaded; check then stops with NONE_STAGE
        // before using these maps.
        if (stageId > 0) {

            // 加载本次操作的所有单位被合并数据
            List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Keyed by organisation id; check and submit read each organisation's MergeData from
            // this map.
            mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds);

            // 获取组织下的期间状态
            Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
            // Holds the organisation numbers whose "datastatus" period is open; check consults it
            // only when CM012 is on.
            periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");

            // 获取参数
            this.OPEN_CM012 = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM012");

            // 组织下共享单位及其父单位
            DynamicObjectCollection orgColl = OrgServiceHelper.getShareOrgList(modelId, sortOrg.stream().map(o -> o.getString("number")).collect(Collectors.toSet()));
            // The filter runs on the share list in place and keeps only rows that belong to the
            // merge structure of this scenario, year and period.
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);
            // 过滤出当前组织结构下的共享单位
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgColl);
            // Groups share rows by organisation number; each row carries a "parent" id, so one
            // organisation can map to several parents.
            orgShareMap = orgColl.stream().collect(Collectors.groupingBy(o -> o.getString("number")));
            // 共享组织下的母单位
            Set<Long> parentIds = orgColl.stream().map(o -> o.getLong("parent")).collect(Collectors.toSet());
            //加载共享单位的被合并数据
            parentDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, parentIds);
            // Gathers every task id that check and submit may look up, so all of them come from
            // one getFlowTasks call.
            Set<Long> taskIds = new HashSet<>(orgIds.size());
            //收集任务Id，并记录当前阶段的被合并数据
            mcDataMap.forEach((orgId, mergeData) -> {
                // Zero ids are skipped. The current and last task of each stage row are both kept,
                // because check reads the last task's step order and submit restores the row to
                // it. When a row's lockstage matches the current stage it is stored in stageMap,
                // and a later matching row for the same organisation replaces an earlier one.
                if ("EC".equals(ecOrPc)) {
                    List<DynamicObject> ecStageMergeData = mergeData.getEcStageMergeDataList();
                    for (DynamicObject stageData : ecStageMergeData) {
                        long taskId = stageData.getLong("flowtask.id");
                        if (taskId != 0)
                            taskIds.add(taskId);
                        long lastTaskId = stageData.getLong("flowtask.lasttask.id");
                        if (lastTaskId != 0)
                            taskIds.add(lastTaskId);
                        if (stageId == stageData.getLong("lockstage.id"))
                            stageMap.put(orgId, stageData);
                    }
                } else {
                    // Same collection as the EC branch, run over the PC stage rows.
                    List<DynamicObject> pcStageMergeData = mergeData.getPcStageMergeDataList();
                    for (DynamicObject stageData : pcStageMergeData) {
                        long taskId = stageData.getLong("flowtask.id");
                        if (taskId != 0)
                            taskIds.add(taskId);
                        long lastTaskId = stageData.getLong("flowtask.lasttask.id");
                        if (lastTaskId != 0)
                            taskIds.add(lastTaskId);
                        if (stageId == stageData.getLong("lockstage.id"))
                            stageMap.put(orgId, stageData);
                    }
                }
            });
            // Parents are read only from their EC data: their EC stage rows and their main EC
            // task. A parent's current-stage row goes into stageMap under the parent id.
            parentDataMap.forEach((parentId, pmcData) -> {
                if (pmcData != null && pmcData.getEcData() != null) {
                    List<DynamicObject> pEcStageMergeData = pmcData.getEcStageMergeDataList();
                    for (DynamicObject stageData : pEcStageMergeData) {
                        taskIds.add(stageData.getLong("flowtask.id"));
                        if (stageId == stageData.getLong("lockstage.id"))
                            stageMap.put(parentId, stageData);
                    }
                    // 加载上级组织的EC任务
                    long taskId = pmcData.getEcData().getLong("flowtask.id");
                    if (taskId != 0)
                        taskIds.add(taskId);
                }
            });
            // taskMap maps a task id to its task row; check uses it for step sort numbers and
            // submit uses it for step types.
            DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
            taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));


            //阶段（任务）驳回，判断上级单位是否已合并（传参）
            isBackNotCheckNotMergeOrg = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isBackCheckOrgIsMerge");
            //增量合并/合并全量设置
            orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId);
            //获取方案应用单位id
            sceneApplyOrgSchemeIds = DimensionServiceHelper.getSceneApplyOrgSchemeIds(modelId, scenarioId);

            // p1 is the data-lock plan id and p2 holds (stage id, level, ...) tuples. Levels
            // become TreeMap keys, so stages are ordered by the level string; for example levels
            // "1","2" map to stage ids in that order.
            Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, scenarioId, yearId, periodId);
            if (dataLockPlanInfo.p1 > 0) {
                dataLockPlanId = dataLockPlanInfo.p1;
                dataLockPlanInfo.p2.forEach(r -> stageLevelMap.put(r.p2, r.p1));
            }
        }
        // 按阶段级别判断
        isCheckByStageLevel = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isValidateStageSeq");
    }


    /**
     * Walks each organisation in sortOrg through the rules below. The first failing rule adds a
     * message and skips to the next organisation, and an organisation that passes every rule goes
     * into checkedList. A batch write-permission check then removes organisations from checkedList
     * again.
     */
    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();

        // An empty batch returns a plain message through add, not addError.
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }

        long stageId = this.getStageId();
        if (stageId == 0) {
            result.addError(MergeMessage.NONE_STAGE.getText());
            return result;
        }

        long modelId = ctx.getModelId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");

        // Collects the passed organisations and their parents, so write permission is matched in
        // one call after the loop.
        Set<Long> permOrgIds = new HashSet<>(16);
        //第一层校验，仅检查错误项、二层校验过滤需要的信息
        this.checkedList = new ArrayList<>(sortOrg.size());
        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // With CM012 on, an organisation whose period is not open is rejected.
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));

            // 本位币
            String ecCurrency = orgNode.getCurrency();
            // 父单位本位币
            String pcCurrency = null;
            // pcCurrency stays null for an organisation without a parent node.
            if (null != orgNode.getParent()) {
                pcCurrency = orgNode.getParent().getCurrency();
            }

            if ("PC".equals(ecOrPc)) {
                // PC is refused for children of the root member "Entity". It is also skipped when
                // the currency equals the parent's, since then there is no separate PC layer to
                // send back.
                if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                }
                if (Objects.equals(ecCurrency, pcCurrency)) {
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }
            }

            MergeData mergeData = mcDataMap.get(orgId);
            Map<Long, StageMcStatus> stageMergeStatusMap = mergeData.getStageMergeStatusMap();
            Map<Long, List<DynamicObject>> stageAllConvertDataMap = mergeData.getStageAllConvertDataMap();
            // When the organisation has no status for this stage, the shared default status is
            // used, so the flow checks below read default flags.
            StageMcStatus stageMcStatus = stageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);
            //按 单位+币别+阶段 去重
            String org_currency_stage_key;
            if ("EC".equals(ecOrPc)) {
                org_currency_stage_key = orgNumber + '|' + ecCurrency + '|' + stageId;
            } else {
                org_currency_stage_key = orgNumber + '|' + pcCurrency + '|' + stageId;
            }
            if (!dealOrgNumber.add(org_currency_stage_key))
                continue;

            // 判断当前操作人对当前任务是否有权限
            long stageTaskId = "EC".equals(ecOrPc) ? stageMcStatus.getEcFlowTaskId() : stageMcStatus.getPcFlowTaskId();
            if (stageTaskId > 0) {
                DynamicObject curTask = taskMap.get(stageTaskId);
                if (curTask != null) {
                    int stepSort = curTask.getInt("flowstep.sort");
                    if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                        result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                        continue;
                    }
                }
            }

            // Without share rows the organisation is dropped silently: there is no message and it
            // does not enter checkedList, so submit never touches it.
            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
            if (shareOrgs == null)
                continue;

            if ("EC".equals(ecOrPc)) {
                //是否已提交
                if (!stageMcStatus.getFlow().isSubmitOrApproval()) {
                    result.addError(String.format(MergeMessage.STAGE_EC_FLOW_IN_PROCESS.getText(), orgNumber));
                    continue;
                }

                //当前数据锁阶段的下一阶段，数据状态是否已提交
                Long nextStageId = getNextStageId(stageId);
                if (nextStageId > 0) {
                    StageMcStatus nextEcStageMcStatus = stageMergeStatusMap.getOrDefault(nextStageId, StageMcStatus.DefaultStageMcStatus);
                    if (nextEcStageMcStatus.getFlow().isSubmitOrApproval()) {
                        result.addError(String.format(MergeMessage.NEXT_STAGE_HAS_SUBMIT.getText(), orgNumber));
                        continue;
                    }
                }

                //当前数据锁阶段中的币别层级，有比其币别高的层级已提交
                if (stageMcStatus.isExistOneConvertSubmit()) {
                    List<DynamicObject> allConvertData = stageAllConvertDataMap.get(stageId);
                    Set<String> pcOrgNumbers = new HashSet<>(shareOrgs.size());
                    for (DynamicObject orgDyn : shareOrgs) {
                        Long parentId = orgDyn.getLong("parent");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), parentId);
                        String parentNumber = parentNode.getNumber();
                        String parentCurrency = parentNode.getCurrency();
                        if (Objects.equals(parentCurrency, ecCurrency))
                            continue;
                        for (DynamicObject dyn : allConvertData) {
                            String currencyNumber = dyn.getString("mergecontrol.currencynumber");
                            String flowStatus = dyn.getString("flowstatus");
                            String actionType = dyn.getString("flowtask.action");
                            if (Objects.equals(currencyNumber, parentCurrency)) {
                                if ("C".equals(flowStatus))
                                    pcOrgNumbers.add(parentNumber);
                                // 审批动作后状态为B的也视为已提交
                                if (StageOpTypeEnum.APPR.getCode().equals(actionType) && "B".equals(flowStatus))
                                    pcOrgNumbers.add(parentNumber);
                            }
                        }
                    }
                    if (!pcOrgNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.HAS_PCCOMMIT.getText(), orgNumber, String.join(",", pcOrgNumbers)));
                        continue;
                    }
                }

                //被合并单位的当前阶段（任务）不能越过上级单位的阶段（任务）进行操作
                boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                if (!isOpen) {
                    Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                    int lastStep = 0;//数据锁当前阶段的最后操作任务的流程步骤顺序号
                    DynamicObject stageMergeStatusDy = stageMap.get(orgId);
                    if (stageMergeStatusDy != null) {
                        long lastTaskId = stageMergeStatusDy.getLong("flowtask.lasttask.id");
                        DynamicObject lastTask = taskMap.get(lastTaskId);
                        if (lastTask != null) {
                            lastStep = lastTask.getInt("flowstep.sort");
                        }
                    }

                    // A parent is compared only when it passes the scheme filter, has the SIRpt
                    // merge source, is not the root "Entity", and is not marked as non-merging
                    // while isBackNotCheckNotMergeOrg is on.
                    for (DynamicObject orgDyn : shareOrgs) {
                        Long parentId = orgDyn.getLong("parent");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), parentId);
                        //上级单位的被合并数据只有应用于流程体系方案的才校验
                        if (!sceneApplyOrgSchemeIds.isEmpty() && !sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id")))
                            continue;

                        boolean isSIRpt = false;
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(Long.valueOf(modelId), Long.valueOf(ctx.getScenarioId()), Long.valueOf(ctx.getFyId()), Long.valueOf(ctx.getPeriodId()), parentId);
                        isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        if (!isSIRpt) {
                            continue;
                        }

                        String parentNumber = parentNode.getNumber();
                        if ("Entity".equals(parentNumber))
                            continue;

                        if (isBackNotCheckNotMergeOrg && Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber)))
                            continue;

                        // parStep is the step sort of the parent's current EC task for this stage,
                        // and 0 when the parent has no EC data or no task.
                        int parStep = 0;
                        MergeData pmcData = parentDataMap.get(parentId);
                        if (null != pmcData && pmcData.getEcData() != null) {
                            Map<Long, StageMcStatus> pStageMergeStatusMap = pmcData.getStageMergeStatusMap();
                            StageMcStatus pStageMcStatus = pStageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);
                            long parentTaskId = pStageMcStatus.getEcFlowTaskId();
                            DynamicObject parTask = taskMap.get(parentTaskId);
                            if (parTask != null) {
                                parStep = parTask.getInt("flowstep.sort");
                            }
                        }

                        // Example: lastStep 2 with parStep 3 lists the parent, because the parent
                        // has moved past the step the organisation would return to.
                        if (lastStep < parStep) {
                            tipNumbers.add(parentNumber);
                        }
                    }

                    if (!tipNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.CANT_LOW.getText(), orgNumber, String.join(",", tipNumbers)));
                        continue;
                    }
                }
            }

            // The PC path reads getPcFlow for this organisation, but the parents' EC flow
            // (getFlow) in the parent rule below.
            if ("PC".equals(ecOrPc)) {
                //是否已提交
                if (!stageMcStatus.getPcFlow().isSubmitOrApproval()) { // 未提交
                    result.addError(String.format(MergeMessage.STAGE_PC_FLOW_IN_PROCESS.getText(), orgNumber));
                    continue;
                }

                //当前数据锁阶段的下一阶段，数据状态是否已提交
                Long nextStageId = getNextStageId(stageId);
                if (nextStageId > 0) {
                    StageMcStatus nextPcStageMcStatus = stageMergeStatusMap.getOrDefault(nextStageId, StageMcStatus.DefaultStageMcStatus);
                    // Unlike the EC path, only a submitted PC flow on the next stage blocks here,
                    // not an approved one.
                    if (nextPcStageMcStatus.getPcFlow().isFlowSubmit()) {
                        result.addError(String.format(MergeMessage.NEXT_STAGE_PC_HAS_SUBMIT.getText(), orgNumber));
                        continue;
                    }
                }

                boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                if (!isOpen) {
                    //不能越过上级单位的阶段（任务）进行操作
                    Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                    // Only parents with the same currency as the organisation's PC currency are
                    // compared; the SIRpt, root, scheme and non-merging filters match the EC path.
                    for (DynamicObject orgDyn : shareOrgs) {
                        Long parentId = orgDyn.getLong("parent");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), parentId);
                        //只有应用于流程体系方案的才校验
                        if (!sceneApplyOrgSchemeIds.isEmpty() && !sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id")))
                            continue;

                        boolean isSIRpt = false;
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(Long.valueOf(modelId), Long.valueOf(ctx.getScenarioId()), Long.valueOf(ctx.getFyId()), Long.valueOf(ctx.getPeriodId()), parentId);
                        isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        if (!isSIRpt) {
                            continue;
                        }

                        String parentNumber = parentNode.getNumber();
                        String sharePcCurrency = parentNode.getCurrency();
                        if (!Objects.equals(pcCurrency, sharePcCurrency))
                            continue;

                        if ("Entity".equals(parentNumber))
                            continue;

                        if (isBackNotCheckNotMergeOrg && Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber)))
                            continue;

                        MergeData pmcData = parentDataMap.get(parentId);
                        // A parent without loaded merge data is not compared.
                        if (pmcData == null)
                            continue;
                        Map<Long, StageMcStatus> pStageMergeStatusMap = pmcData.getStageMergeStatusMap();
                        StageMcStatus pStageMcStatus = pStageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);
                        // Any parent whose EC flow for this stage is submitted is listed, and the
                        // organisation is refused with PARENT_HASSUBMIT.
                        if (pStageMcStatus.getFlow().isFlowSubmit()) {
                            tipNumbers.add(parentNumber);
                            continue;
                        }
                    }
                    if (!tipNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.PARENT_HASSUBMIT.getText(), orgNumber, String.join(",", tipNumbers)));
                        continue;
                    }
                }
            }

            // The parent is added only when the node has a real parent, found by an identity
            // comparison with NotFoundTreeNode.
            permOrgIds.add(orgId);
            if (orgNode.getParent() != IDNumberTreeNode.NotFoundTreeNode)
                permOrgIds.add(orgNode.getParent().getId());
            this.checkedList.add(org);
        }


        //校验权限
        if (!permOrgIds.isEmpty()) {
            // The dimension id of the first collected node is used to match write permission for
            // the whole set.
            IDNumberTreeNode firstNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), permOrgIds.iterator().next());
            PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
            Set<Long> writePermSet = permissionService.matchWritePermMembers(firstNode.getDimId(), "bcm_entitymembertree", permOrgIds);

            Iterator<DynamicObject> iterator = this.checkedList.iterator();
            while (iterator.hasNext()) {
                DynamicObject org = iterator.next();
                long orgId = org.getLong("id");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), orgId);
                IDNumberTreeNode parentNode = orgNode.getParent();
                String orgNumber = orgNode.getNumber();
                // With CM021 on, an organisation that has a real non-root parent and is not in the
                // except list is checked on its parent's id instead of its own. Example: child A01
                // under B01 needs write permission on B01.
                boolean boolParam = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), ConfigEnum.CM021.getNumber());
                Set<String> exceptOrgs = new HashSet<>(8);
                if (boolParam) {
                    exceptOrgs = MemberPermHelper.getExceptOrgs(Long.valueOf(modelId));
                }
                if (parentNode != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(parentNode.getNumber()) && boolParam && !exceptOrgs.contains(orgNumber)) {
                    orgId = parentNode.getId();
                }

                // Organisations that fail the check are taken out of checkedList with
                // NONE_PARENTPERM, so submit never sees them.
                if (!writePermSet.contains(orgId)) {
                    result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                    iterator.remove();
                }
            }
        }
        return result;
    }

    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        // With nothing checked, the result is empty and no transaction is opened.
        if (checkedList.isEmpty()) {
            return result;
        }

        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        // The step in the flow context becomes the step of every new back task.
        long stepId = ctx.getFlowStep().getLong("id");
        long stageId = this.getStageId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");

        List<DynamicObject> taskList = new ArrayList<>(checkedList.size()), mcList = new ArrayList<>(checkedList.size());
        List<Pair<String, String>> currencyOrgPairList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // A new id is drawn for every organisation, though it is used only when the
            // organisation has a current-stage row.
            long taskId = GlobalIdUtil.genGlobalLongId();

            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                // mcData is the EC or PC merge row; its id becomes the task's bizid and its
                // currency and organisation numbers form the pair.
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            // Only organisations whose current-stage row was found in init are changed.
            DynamicObject stageMcData = stageMap.get(memberId);
            if (stageMcData != null) {
                long curTaskId = stageMcData.getLong("flowtask.id");
                long curStepId = stageMcData.getLong("flowtask.flowstep.id");
                long lastTaskId = stageMcData.getLong("flowtask.lasttask.id");
                String lastOpType = "";
                // The restored status follows the last task's step type: a commit step gives
                // COMMIT and a normal step gives APPR. Any other type, or no last task at all,
                // gives "B" and queues a pair for mergeBack. If the last task id is set but
                // missing from taskMap, the status becomes an empty string and no pair is queued.
                if (lastTaskId != 0) {
                    DynamicObject lastTask = taskMap.get(lastTaskId);
                    if (lastTask != null) {
                        String stepType = lastTask.getString("flowstep.steptype");
                        if (FlowStepTypeEnum.COMMIT.getValue().equals(stepType))
                            lastOpType = StageOpTypeEnum.COMMIT.getCode();
                        else if (FlowStepTypeEnum.NOMAL.getValue().equals(stepType))
                            lastOpType = StageOpTypeEnum.APPR.getCode();
                        else {
                            lastOpType = "B";
                            currencyOrgPairList.add(Pair.onePair(mcData.getString("currencynumber"), mcData.getString("orgnumber")));
                        }
                    }
                } else {
                    currencyOrgPairList.add(Pair.onePair(mcData.getString("currencynumber"), mcData.getString("orgnumber")));
                    lastOpType = "B";
                }

                // Points the row back to its previous task, so the task being sent back is no
                // longer current.
                stageMcData.set("flowtask", lastTaskId);
                stageMcData.set("flowstatus", lastOpType);
                mcList.add(stageMcData);

                // The back task links to the task it replaces through laststep and lasttask, and
                // records the actor, time, opinion and trace id.
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
                task.set("id", taskId);
                task.set("bizid", mcData.getLong("id"));
                task.set("flowstep", stepId);
                task.set("laststep", curStepId);
                task.set("lasttask", curTaskId);

                task.set("action", StageOpTypeEnum.BACK.getCode());
                task.set("actor", UserServiceHelper.getCurrentUserId());
                task.set("finishtime", TimeServiceHelper.now());
                task.set("opinion", opinion);
                task.set("traceid", RequestContext.get().getTraceId());
                //阶段任务里存放本次任务的数据锁方案和阶段
                task.set("datalockplan", dataLockPlanId);
                task.set("lockstage", stageId);
                taskList.add(task);
            }
        }

        // The row update, the task save and mergeBack run in one transaction. Any exception marks
        // it for rollback and is returned as an error instead of being thrown, so a failure leaves
        // none of the three writes in place.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
                LockScopeServiceHelper.mergeBack(modelId, scenarioId, yearId, periodId, stageId, currencyOrgPairList);
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }

    /**
     * Returns 0 when the context holds no stage; init skips loading and check rejects the action
     * on 0.
     */
    private long getStageId() {
        DynamicObject stage = ctx.getStage();
        if (stage != null)
            return stage.getLong("id");
        return 0L;
    }

    /**
     * 获取下一个阶段Id（按阶段级别）
     **/
    private Long getNextStageId(Long currentStageId) {
        long lastStageId = 0L;
        if (isCheckByStageLevel) {
            List<Long> stageIdList = getCurrentStageIdList();
            int currentIndex = 0;
            for (int i = 0; i < stageIdList.size(); i++) {
                if (stageIdList.get(i).equals(currentStageId))
                    currentIndex = i;
            }
            if (currentIndex + 1 < stageIdList.size())
                lastStageId = stageIdList.get(currentIndex + 1);
        }
        return lastStageId;
    }

    /**
     * 初始化级别顺序的阶段Id,方便按照级别顺序获取
     */
    private List<Long> getCurrentStageIdList() {
        // Lists stage ids in the TreeMap's key order, which is the level order that getNextStageId
        // indexes into.
        List<Long> stageIdList = new ArrayList<>(5);
        for (Map.Entry<String, Long> entry : stageLevelMap.entrySet()) {
            stageIdList.add(entry.getValue());
        }
        return stageIdList;
    }
}
