/*
 * Runs the "back" (return) action of the consolidation flow for a batch of sorted orgs, in either
 * EC or PC mode, chosen by the "isEc" value in the context data map. init loads each org's merge
 * record, its parents' merge records, its shared placements under parents and every flow task
 * involved into fields that check and submit then read. check filters the orgs through period,
 * authority, archive, flow-state, parent-state and write-permission rules, collecting messages and
 * filling checkedList. submit reverts each record in checkedList to its previous task and status
 * and saves a new back-action task in one transaction, so it needs check, and check needs init, to
 * have run first.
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.mergecontrol.custom.MergeCustomServiceHelper;
import kd.fi.bcm.business.mergecontrol.custom.MergeFlowCustomService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 退回
 */
public class MergeBackExecutor extends AbstractMergeFlowExecutor {

    /**
     * 父组织合并数据
     */
    private Map<Long, MergeData> parentDataMap = new HashMap<>(16);


    /**
     * 共享组织明细
     */
    private Map<String, List<DynamicObject>> orgShareMap = new HashMap<>(16);

    /**
     * 是否需要校验原始组织退回权限
     */
    private boolean isBackNotCheckNotMergeOrg = false;

    /**
     * 合并结构调整表
     */
    private Table<String, String, Boolean> orgIsMergeTable = HashBasedTable.create();

    /** 参与场景的组织方案ID */
    private Set<Long> sceneApplyOrgSchemeIds = new HashSet<>(16);

    /**
     * Wraps the inherited org grouping in a TreeMap so groups are taken in ascending key order;
     * keys {3, 1, 2} are visited as 1, 2, 3.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        return new TreeMap<>(orgGroup);
    }

    /**
     * Fills mcDataMap, periodStatusOpenOrgNumbers, orgShareMap, parentDataMap, taskMap and the
     * parameter fields that check and submit rely on; the org lists come from sortOrg, which must
     * be non-empty for the API path.
     */
    @Override
    protected void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");

        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        // For an API call only the first org is loaded, or initialised, with the currency passed
        // in apiCallCurrency.
        if (resultMap.containsKey("isApiCall")) {
            //接口调用的时候初始化
            MergeData apiMergeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, yearId, periodId, orgIds.get(0), resultMap.get("apiCallCurrency").toString());
            mcDataMap.put(orgIds.get(0), apiMergeData);
        } else {
            // Otherwise the whole map is replaced by a batch load keyed by org id.
            mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds);
        }


        // Org numbers whose period is open in "datastatus"; check rejects any other org when CM012
        // is switched on.
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // 操作期间与打开的期间状态校验
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
        // 是否校验期间状态
        this.OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");

        // One row per placement of an org under a parent, so an org shared under two parents gives
        // two rows, each carrying its parent id.
        DynamicObjectCollection orgColl = OrgServiceHelper.getShareOrgList(modelId,
                sortOrg.stream().map(o -> o.getString("number")).collect(Collectors.toSet()));


        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);

        //过滤合并结构为否的数据
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgColl);

        // Groups the filtered placements by org number; an org with no remaining rows has no
        // entry, which check treats as having no parent to verify.
        orgShareMap = orgColl.stream().collect(Collectors.groupingBy(o -> o.getString("number")));

        Set<Long> parentIds = orgColl.stream().map(o -> o.getLong("parent")).collect(Collectors.toSet());

        // Parent records are loaded so check can see whether a parent has already submitted or
        // where its flow currently stands.
        parentDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, parentIds);

        // Task ids are gathered first so all tasks are fetched with one query instead of one per
        // org.
        Set<Long> taskIds = new HashSet<>(orgIds.size());

        //先收集所有流程任务ID
        mcDataMap.forEach((orgId, mergeData) -> {
            DynamicObject mcData;
            // The same EC/PC choice as in check and submit, so the tasks collected match the
            // record those methods read.
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                // A task id of 0 means the record has no task and is not looked up.
                if (taskId != 0L) {
                    taskIds.add(taskId);
                }
                long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                if (lastTaskId != 0L) {
                    taskIds.add(lastTaskId);
                }
            }
        });
        // Only the parent's EC record is read, because the parent-step comparison in check uses
        // the parent's EC task only.
        parentDataMap.forEach((parentId, pmcData) -> {
            if (pmcData != null && pmcData.getEcData() != null) {
                long taskId = pmcData.getEcData().getLong("flowtask.id");
                if (taskId != 0L) {
                    taskIds.add(taskId);
                }
            }
        });
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // Keyed by task id so check and submit can resolve current, last and parent tasks from
        // memory.
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        //原始组织是否未合并
        isBackNotCheckNotMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "isBackCheckOrgIsMerge");
        //合并结构调整设置
        orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId);

        // 参与场景的组织方案
        sceneApplyOrgSchemeIds = DimensionServiceHelper.getSceneApplyOrgSchemeIds(modelId, scenarioId);
    }

    /**
     * Returns every rejection message and leaves in checkedList only the orgs that passed all
     * per-org rules and the write-permission pass at the end; each rejected org gives one message
     * and the loop moves to the next org.
     */
    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        long modelId = ctx.getModelId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        Set<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, ResultBox> customCheckResult = new HashMap<>(16);
        // The extension checks run only when the "isCustomCheckFlow" parameter reads false.
        if (!ConfigServiceHelper.getBoolParam(modelId, "isCustomCheckFlow")) {
            List<MergeFlowCustomService> customServiceList = MergeCustomServiceHelper.findCustomService();
            for (MergeFlowCustomService customService : customServiceList) {
                //退回业务动作扩展
                Map<Long, ResultBox> resultBoxMap = customService.customBackCheckFlow(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), orgIds, "EC".equals(ecOrPc));
                // Results are merged across services; if two services return a result for the same
                // org, the later one replaces the earlier.
                if (resultBoxMap != null && !resultBoxMap.isEmpty()) {
                    //部分失败处理
                    customCheckResult.putAll(resultBoxMap);
                }
            }
        }
        Set<Long> permOrgIds = new HashSet<>(16);

        checkedList = new ArrayList<>(sortOrg.size());

        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");

            ResultBox resultBox = customCheckResult.get(orgId);
            // An org failed by an extension is reported as an error with that service's own text
            // and gets no further checks.
            if (resultBox != null && resultBox.isNotSuccess()) {
                result.addError(resultBox.getMessageText());
                continue;
            }
            if (this.OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            // The EC currency is the org's own; the PC currency is the currency of its tree parent
            // and stays null when there is no parent.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);

            String ecCurrency = orgNode.getCurrency();
            String pcCurrency = null;

            if (orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }

            if ("PC".equals(ecOrPc)) {
                // In PC mode an org directly under the root "Entity" has no converted record to
                // return, and an org whose currency equals its parent's needs no conversion, so
                // both are reported and skipped.
                if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                } else if (Objects.equals(ecCurrency, pcCurrency)) {
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }

            }

            // The org's merge record is taken from mcDataMap as loaded by init; mcStatus holds the
            // EC, PC, conversion and archive flow states checked below.
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            String orgAndCurrency;
            // The duplicate key joins number and currency, for example "A01|CNY"; if dealOrgNumber
            // already holds it, the org is skipped silently with no message.
            if ("EC".equals(ecOrPc)) {
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            } else {
                orgAndCurrency = orgNumber + '|' + pcCurrency;
            }
            if (!dealOrgNumber.add(orgAndCurrency)) {
                continue;
            }

            if (mcData == null) {
                result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                continue;
            }

            // The step sort of the current task decides whether the current user may act on this
            // org; without a current task the authority check is not made.
            long taskId = mcData.getLong("flowtask.id");
            DynamicObject curTask = taskMap.get(taskId);


            if (curTask != null) {
                int stepSort = curTask.getInt("flowstep.sort");
                if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                    result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                    continue;
                }

            }

            // Archived data blocks a return only in EC mode.
            if ("EC".equals(ecOrPc) && mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }

            if (curTask == null) {
                // With no current task, a status of "B" means the record is already back at its
                // start, so there is nothing to return.
                String flowStatus = mcData.getString("flowstatus");
                if ("B".equals(flowStatus)) {
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                }
            } else {
                // A current task on the start step also leaves nothing to return to.
                if (FlowStepTypeEnum.START.getValue().equals(curTask.getString("flowstep.steptype"))) {
                    // 开始节点不需要退回了
                    result.add(String.format(MergeMessage.HAS_PROCESSING.getText(), orgNumber));
                    continue;
                }
            }

            // 根据共享组织获取父组织，再根据父组织判断是报表直接相加,还是抵消数

            //本组织的共享组织明细
            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
            // A continue here also skips adding the org to checkedList and the permission set, so
            // the org is not submitted and no message is given.
            if (shareOrgs == null) {
                //不存在共享组织数据，就不需要判断上级数据了
                continue;
            }
            if ("EC".equals(ecOrPc)) {

                // EC return needs the org's own EC flow to be submitted or approved.
                if (!mcStatus.getFlow().isSubmitOrApproval()) {
                    //本组织合并提交后才能合并退回
                    result.addError(String.format(MergeMessage.EC_FLOW_IN_PROCESS.getText(), orgNumber));
                    continue;
                }

                // When the org's conversion flow is submitted, a return is refused if a converted
                // record in a parent's currency is already committed.
                if (mcStatus.getConvertFlow().isFlowSubmit()) {
                    //如果已折算提交
                    // 再取出是否有折算，再判断父组织的币种是否有折算没提交
                    List<DynamicObject> allConvertData = mergeData.getAllConvertData();
                    Set<String> pcOrgNumbers = new HashSet<>(shareOrgs.size());

                    for (DynamicObject orgDyn : shareOrgs) {
                        Long parentId = orgDyn.getLong("parent");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);
                        String parentNumber = parentNode.getNumber();
                        String parentCurrency = parentNode.getCurrency();
                        // A parent using the org's EC currency has no converted record to check.
                        if (Objects.equals(parentCurrency, ecCurrency)) {
                            continue;
                        }
                        for (DynamicObject dyn : allConvertData) {
                            String currencyNumber = dyn.getString("currencynumber");
                            String flowStatus = dyn.getString("flowstatus");
                            String actionType = dyn.getString("flowtask.action");
                            // 父组织币种已提交/审批
                            if (Objects.equals(currencyNumber, parentCurrency)) {
                                // Status "C" counts as committed; status "B" on an APPR action is
                                // also counted, since an approved record shows that status.
                                // Example: org in CNY, parent P1 in USD, USD record with status
                                // "C" gives HAS_PCCOMMIT naming P1.
                                if ("C".equals(flowStatus)) {
                                    pcOrgNumbers.add(parentNumber);
                                }

                                // 审批通过特殊处理
                                if (StageOpTypeEnum.APPR.getCode().equals(actionType)
                                        && "B".equals(flowStatus)) {
                                    pcOrgNumbers.add(parentNumber);
                                }
                            }
                        }
                    }

                    if (!pcOrgNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.HAS_PCCOMMIT.getText(), orgNumber, String.join(",", pcOrgNumbers)));
                        continue;
                    }
                }

                // When "isNotCheckDirectLevelStatus" is on, none of the parent-level checks below
                // are made.
                boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                if (!isOpen) {
                    Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                    // lastStep is the step sort of the task the record would return to; 0 when
                    // there is no last task or it was not loaded.
                    int lastStep = 0;
                    long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                    DynamicObject lastTask = taskMap.get(lastTaskId);
                    if (lastTask != null) {
                        lastStep = lastTask.getInt("flowstep.sort");
                    }
                    for (DynamicObject orgDyn : shareOrgs) {
                        Long parentId = orgDyn.getLong("parent");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);


                        // An empty scene scheme set means every parent is checked; otherwise only
                        // parents whose "cslscheme.id" is in the set.
                        if (!this.sceneApplyOrgSchemeIds.isEmpty() && !sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id"))) {
                            continue;
                        }

                        // Only parents whose merge source is SIRpt take part in this check; others
                        // are skipped.
                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        // 父节点组织未参与合并
                        if (!isSIRpt) {
                            continue;
                        }


                        String parentNumber = parentNode.getNumber();
                        // The root "Entity" has no flow of its own to compare, so it is never
                        // checked.
                        if (!"Entity".equals(parentNumber)) {
                            //非根节点就要校验
                            if (isBackNotCheckNotMergeOrg) {
                                //如果校验原始组织临时退回，如果本级原始不合并直接跳过下级提交或临时退回校验
                                if (Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber))) {
                                    continue;
                                }
                            }
                            // parStep stays 0 when the parent has no record or task, and then
                            // lastStep < parStep can never hold.
                            int parStep = 0;
                            //非根节点获取上级组织的步骤
                            MergeData pmcData = parentDataMap.get(parentId);
                            if (pmcData != null) {
                                if (pmcData.getEcData() != null) {
                                    // A submitted parent blocks the return outright, with no step
                                    // comparison.
                                    if (pmcData.getMergeStatus().getFlow().isFlowSubmit()) {
                                        tipNumbers.add(parentNumber);
                                        continue;
                                    }
                                    long parTaskId = pmcData.getEcData().getLong("flowtask.id");
                                    DynamicObject parTask = taskMap.get(parTaskId);
                                    if (parTask != null) {
                                        parStep = parTask.getInt("flowstep.sort");
                                    }
                                }
                            }
                            // Example: lastStep 2 and parStep 3 blocks the return, because the org
                            // would drop below the parent's current step; lastStep 3 and parStep 3
                            // is allowed.
                            if (lastStep < parStep) {
                                //父组织已经退回，本级只能退回到父级以上
                                tipNumbers.add(parentNumber);
                            }
                        }
                    }
                    if (!tipNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.CANT_LOW.getText(), orgNumber, String.join(",", tipNumbers)));
                        continue;
                    }
                }


            }
            if ("PC".equals(ecOrPc)) {
                // PC return needs the org's PC flow to be submitted or approved.
                if (!mcStatus.getPcFlow().isSubmitOrApproval()) {
                    //本组织合并提交后才能合并退回
                    result.addError(String.format(MergeMessage.PC_FLOW_IN_PROCESS.getText(), orgNumber));
                    continue;
                }
                boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
                if (!isOpen) {

                    Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                    for (DynamicObject orgDyn : shareOrgs) {
                        Long parentId = orgDyn.getLong("parent");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);


                        if (!this.sceneApplyOrgSchemeIds.isEmpty() && !sceneApplyOrgSchemeIds.contains(parentNode.getProperty("cslscheme.id"))) {
                            continue;
                        }

                        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId);
                        boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                        // 父节点组织未参与合并
                        if (!isSIRpt) {
                            continue;
                        }
                        String parentNumber = parentNode.getNumber();
                        String sharePcCurrency = parentNode.getCurrency();

                        // Only placements under a parent whose currency equals the org's PC
                        // currency are checked, since only those parents take the converted
                        // amounts.
                        if (Objects.equals(pcCurrency, sharePcCurrency)) {
                            if (!"Entity".equals(parentNumber)) {
                                //非根节点就要校验
                                if (isBackNotCheckNotMergeOrg) {
                                    //如果校验原始组织临时退回，如果本级原始不合并直接跳过下级提交或临时退回校验
                                    if (Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber))) {
                                        continue;
                                    }
                                }
                                // In PC mode the parent's EC flow is what matters: a submitted
                                // parent blocks the return.
                                McStatus parentMc = parentDataMap.get(parentId).getMergeStatus();
                                if (parentMc.getFlow().isFlowSubmit()) {
                                    tipNumbers.add(parentNumber);
                                }
                            }
                        }


                    }
                    if (!tipNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.PARENT_HASSUBMIT.getText(), orgNumber, String.join(",", tipNumbers)));
                        continue;
                    }
                }
            }

            // The tree parent's id is added too, because the permission pass below may judge the
            // org by its parent.
            permOrgIds.add(orgId);
            if (orgNode.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                //上级的权限也要判断
                permOrgIds.add(orgNode.getParent().getId());
            }
            checkedList.add(org);

        }
        if (!permOrgIds.isEmpty()) {
            // One write-permission query covers every collected id, using the dimension of
            // whichever id the set yields first.
            IDNumberTreeNode firstNode = MemberReader.findEntityMemberById(modelId, permOrgIds.iterator().next());
            PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
            Set<Long> writePermSet = permissionService.matchWritePermMembers(firstNode.getDimId(), "bcm_entitymembertree", permOrgIds);
            Iterator<DynamicObject> iterator = checkedList.iterator();
            while (iterator.hasNext()) {
                DynamicObject org = iterator.next();
                long orgId = org.getLong("id");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                IDNumberTreeNode parentNode = orgNode.getParent();
                String orgNumber = orgNode.getNumber();
                boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber());
                Set<String> exceptOrgs = new HashSet<>(8);
                if (boolParam) {
                    exceptOrgs = MemberPermHelper.getExceptOrgs(modelId);
                }
                // With CM021 on, an org whose parent is not the root and which is not in the
                // except list is judged by write permission on its parent; otherwise by its own
                // id.
                if (parentNode != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(parentNode.getNumber()) && boolParam && !exceptOrgs.contains(orgNumber)) {
                    orgId = parentNode.getId();
                }
                // Orgs failing write permission are reported and removed from checkedList, so
                // submit never sees them.
                if (!writePermSet.contains(orgId)) {
                    result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                    iterator.remove();
                }
            }
        }

        return result;
    }

    /**
     * For each org in checkedList, puts the EC or PC record back on its last task and status,
     * builds a new "bcm_flowtask" recording the back action, then saves both lists together.
     */
    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");
        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // Every new task gets its own global id, so one call produces as many tasks as checked
            // orgs.
            long taskId = GlobalIdUtil.genGlobalLongId();
            String lastOpType = "";
            MergeData mergeData = mcDataMap.get(memberId);

            DynamicObject mcData;

            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            // The current task and step are kept before the record is changed, so the new task can
            // point back to them.
            long curTaskId = mcData.getLong("flowtask.id");
            long curStepId = mcData.getLong("flowtask.flowstep.id");

            long lastTaskId = mcData.getLong("flowtask.lasttask.id");
            //退回变更状态为上次执行的状态
            if (lastTaskId != 0L) {
                DynamicObject lastTask = taskMap.get(lastTaskId);
                if (lastTask != null) {
                    String stepType = lastTask.getString("flowstep.steptype");
                    if (FlowStepTypeEnum.COMMIT.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.COMMIT.getCode();
                    } else if (FlowStepTypeEnum.NOMAL.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.APPR.getCode();
                    } else {
                        // 开始节点则设置退回
                        lastOpType = "B";
                    }
                }
            } else {
                lastOpType = "B";
            }

            //更新状态
            mcData.set("flowtask", lastTaskId);
            mcData.set("flowstatus", lastOpType);
            mcList.add(mcData);

            //流程任务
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
            taskList.add(task);
        }
        //业务提交
        TXHandle tx = TX.required();
        try {
            OperateOption op = OperateOption.create();
            // Asks the update not to change the modify date of the merge records.
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]), op);
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            // On failure the transaction is marked for rollback and the exception text is returned
            // as an error rather than thrown.
            tx.markRollback();
            result.addError(e.toString());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }

        return result;
    }
}
