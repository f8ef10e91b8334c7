/*
 * Runs one merge-flow action for a batch of organizations and records each accepted organization's
 * move to the current flow step. sortGroup orders the organization groups, init loads
 * per-organization merge data, open-period organizations and existing flow tasks into shared
 * fields, check filters sortOrg into checkedList through a chain of status gates, and submit
 * writes a new flow task for each organization in checkedList. submit reads only checkedList,
 * which only check fills, so check has to run before submit. check in turn reads mcDataMap,
 * taskMap and the period and report settings that init stores.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.mergecontrol.custom.MergeCustomServiceHelper;
import kd.fi.bcm.business.mergecontrol.custom.MergeFlowCustomService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Description:合并数据流程提交 <br>.
 *
 */

public class MergeApproveExecutor extends AbstractMergeFlowExecutor {
    /**
     * 日志
     */
    public static final Log logger = LogFactory.getLog(MergeApproveExecutor.class);

    /**
     * Keys are compared as o2 - o1, so groups come out in descending key order; for example, keys
     * 1, 3 and 2 are iterated as 3, 2, 1.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        TreeMap<Integer, List<DynamicObject>> treeMap = new TreeMap<>((o1, o2) -> o2 - o1);
        treeMap.putAll(orgGroup);
        return treeMap;
    }

    @Override
    protected void init() {
        // 初始化数据
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        //批量获取机构已打开期间的机构
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
        // CM012 decides whether check rejects organizations whose period is not in the open set
        // loaded just above.
        OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        // An API call loads or initializes merge data only for the first organization, in the
        // currency passed by the caller, and adds it to the existing mcDataMap. Other calls
        // replace the map with a batch load for every organization in sortOrg.
        if (resultMap.containsKey("isApiCall")) {
            MergeData apiMergeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, yearId, periodId, orgIds.get(0), resultMap.get("apiCallCurrency").toString());
            mcDataMap.put(orgIds.get(0), apiMergeData);
        } else {
            mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds);
        }
        // Collects the current flow task id of each organization's EC or PC record, so all tasks
        // can be fetched in one query instead of once per organization.
        Set<Long> taskIds = new HashSet<>(orgIds.size());
        mcDataMap.forEach((o1, m) -> {
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = m.getEcData();
            } else {
                mcData = m.getPcData();
            }
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                // A task id of 0 means the record has no flow task yet, so there is nothing to
                // fetch.
                if (taskId != 0) {
                    taskIds.add(taskId);
                }
            }
        });
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // taskMap is keyed by task id; check uses it to compare each organization's current step
        // sort with the target step.
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        // 是否检查无审核权限的报表是否已提交
        checkReportSubmit = ConfigServiceHelper.getCM024CheckReportSubmit(modelId);
        // The ignore list is loaded only when the CM024 check is on; check reads it only behind
        // the same flag, so it is never consulted while the flag is off.
        if (checkReportSubmit) {
            notCheckReportSubmitOrgNumbers = ConfigServiceHelper.getCM024IgnoreCheckOrg(modelId, scenarioId, yearId, periodId);
        }
    }

    @Override
    protected ResultBox check() {
        // 检查执行
        ResultBox result = ResultBox.of();
        // With no organizations, a plain message is returned and checkedList is not rebuilt.
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        DynamicObject flowStep = ctx.getFlowStep();
        if (flowStep == null) {
            result.addError(MergeMessage.NONE_STEP.getText());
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
        String yearNum = ctx.getFyNum();
        String periodNum = ctx.getPeriodNum();
        String scenarioNum = ctx.getScenariodNum();

        Set<String> excludeOrgNumbers = new HashSet<>();
        // The chk-item gate applies only when the caller did not set forcecommit to TRUE and CM004
        // is enabled; p2 of the CM004 config lists organizations exempt from it.
        boolean isCommitCheck = !Boolean.TRUE.equals(resultMap.get("forcecommit"));
        isCommitCheck = isCommitCheck && ConfigServiceHelper.getBoolParam(modelId, "CM004");
        Set<String> notCheckChkOrg = new HashSet<>();
        if (isCommitCheck) {
            notCheckChkOrg = ConfigServiceHelper.getConfigOfCMO04(modelId).p2;
        }

        boolean isCheckMergeStatus = ConfigServiceHelper.getBoolParam(modelId, "isFlowCommitByMergeStatus");

        // 账套结账检查
        boolean isSettleCheck = ConfigServiceHelper.getBoolParam(modelId, "CM018", "checkreport");
        // The ledger-close check runs only for a COMMIT on the MRpt scenario whose year number
        // starts with FY and whose period number starts with M_M.
        isSettleCheck = isSettleCheck && StageOpTypeEnum.COMMIT.getCode().equals(opType);
        boolean isMonth = "MRpt".equals(scenarioNum) && yearNum != null && yearNum.startsWith("FY") && periodNum != null && periodNum.startsWith("M_M");
        isSettleCheck = isSettleCheck && isMonth;//月结账套检查
        if (isSettleCheck) {
            // Strips the prefixes before the ledger service call; for example, a period number
            // M_M03 becomes 03.
            yearNum = yearNum.substring(2);
            periodNum = periodNum.substring(3);
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "=", "CM018");
            qf.add("dentity.isshow", "=", "1");
            // Each visible CM018 entity row holds a member and a range; the expansion below adds
            // every matching entity number to the set excluded from the ledger-close check.
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_checkledgersetting", "number, dentity.num, dentity.rangevalue, dentity.oid", qf.toArray());
            dyc.forEach(p -> {
                Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", LongUtil.toLong(p.getString("dentity.oid")), p.getString("dentity.num"), p.getInt("dentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                excludeOrgNumbers.addAll(entitySet);
            });
        }

        //获取本层级组织审核权限
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        Set<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<String, DynamicObject> org2Perm = mergeService.getApprPerm(modelId, orgNumbers);

        // checkedList is rebuilt on each check; only organizations that pass every gate in the
        // loop are added to it.
        checkedList = new ArrayList<>(sortOrg.size());
        //调用自定义校验服务
        Map<Long, ResultBox> customCheckResult = new HashMap<>(16);
        //参数isCustomCheckFlow未勾选时执行自定义校验服务
        boolean isCustomCheckFlow = ConfigServiceHelper.getBoolParam(modelId, "isCustomCheckFlow");
        // Custom check services run only while isCustomCheckFlow is unchecked. If two services
        // return a result for the same organization, putAll keeps the result of the later one.
        if (!isCustomCheckFlow) {
            List<MergeFlowCustomService> customServiceList = MergeCustomServiceHelper.findCustomService();
            for (MergeFlowCustomService customService : customServiceList) {
                Map<Long, ResultBox> resultBoxMap = customService.customSubmitCheckFlow(modelId, scenarioId, ctx.getFyId(), ctx.getPeriodId(), orgIds, "EC".equals(ecOrPc));
                if (resultBoxMap != null && !resultBoxMap.isEmpty()) {
                    customCheckResult.putAll(resultBoxMap);
                }
            }
        }

        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            ResultBox resultBox = customCheckResult.get(orgId);
            // A failed custom result is reported with addError and skips all later gates for that
            // organization.
            if (resultBox != null && resultBox.isNotSuccess()) {
                result.addError(resultBox.getMessageText());
                continue;
            }
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }
            boolean isLeaf = org.getBoolean("isleaf");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // The EC currency is the organization's own currency, and the PC currency is its
            // parent's; an organization without a parent has a null PC currency.
            String ecCurrency = orgNode.getCurrency();
            String pcCurrency = null;
            if (orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }
            if ("PC".equals(ecOrPc)) {
                // PC is refused for a direct child of the root Entity member. It is also skipped
                // when the parent currency equals the organization's own, because there is then no
                // separate PC to submit.
                if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                } else if (Objects.equals(ecCurrency, pcCurrency)) {
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }
            }
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            String orgAndCurrency;
            if ("EC".equals(ecOrPc)) {
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            } else {
                orgAndCurrency = orgNumber + '|' + pcCurrency;
            }
            // dealOrgNumber keys on number plus currency, for example A01|CNY, so the same
            // organization and currency pair is handled once even if it appears again in the
            // shared set.
            if (!dealOrgNumber.add(orgAndCurrency)) {
                // 避免重复处理同一组织币别
                continue;
            }
            // Approval permission for the current step is checked against the permissions loaded
            // for the whole batch.
            if (!mergeService.checkApprPerm(org2Perm, orgNumber, stepId)) {
                result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                continue;
            }
            // 是否归档
            if ("EC".equals(ecOrPc) && mcStatus.getArchive().isArchive()) {
                // Archiving is only checked for EC; archived organizations are skipped with a
                // message.
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }
            if ("EC".equals(ecOrPc)) {
                // For EC, an already submitted flow and a failed calculation are reported with
                // addError, unlike most skip reasons, which use add.
                if (mcStatus.getFlow().isFlowSubmit()) {
                    result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                    continue;
                }
                // 是否已计算
                if (isLeaf && !mcStatus.getCalculate().isSuccess()) {
                    // A leaf organization needs only a successful calculation. A non-leaf needs a
                    // successful merge when isFlowCommitByMergeStatus is on, and a successful
                    // calculation in every case.
                    result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                    continue;
                }
                // 是否合并
                if (!isLeaf) {
                    if (isCheckMergeStatus && !mcStatus.getMergeStatus().isSuccess()) {
                        result.addError(String.format(MergeMessage.NOT_MERGE.getText(), orgNumber));
                        continue;
                    }
                    if (!mcStatus.getCalculate().isSuccess()) {
                        result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                        continue;
                    }
                }
                // 是否结账 只检查明细组织的科目表是否结账
                if (isSettleCheck && !excludeOrgNumbers.contains(orgNumber) && isLeaf) {
                    // The Entity member number is mapped to the number used for the ledger call.
                    Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, Collections.singletonList(orgNumber), "Entity");
                    // The mapped entity number is used only for the ledger call.
                    String bookOrgNumber = dimMemMapByNum.get(orgNumber);
                    Boolean disResult = (Boolean) DispatchServiceHelper.
                            invokeBizService("fi", "gl", "GLAccountBookService", "isAccountBookClose", new Object[]{bookOrgNumber, null, yearNum, periodNum});
                    // Only an explicit FALSE from the ledger service blocks the organization; a
                    // TRUE or null result lets it continue.
                    if (Boolean.FALSE.equals(disResult)) {
                        result.add(String.format(MergeMessage.NOT_SETTLE.getText(), orgNumber));
                        continue;
                    }
                }
                // 是否正在进行校核
                String key = ChkCheckServiceHelper.generateKey(MemberReader.findModelNumberById(modelId), orgNumber, scenarioNum, ctx.getFyNum(), ctx.getPeriodNum());
                // A valid key means a chk-check run is in progress for this model, organization,
                // scenario, year and period, so submitting now is refused.
                if (ChkCheckServiceHelper.isKeyValid(key)) {
                    result.add(String.format(MergeMessage.CHK_CHECKING.getText(), orgNumber));
                    continue;
                }
                // 是否存在未完成的校核项目
                if (isCommitCheck && !notCheckChkOrg.contains(orgNumber) && !mcStatus.getChkStatus().isSuccess()) {
                    // Sets the NOT_CHECKUP code on the shared result in addition to the message,
                    // so the result carries that code after the loop.
                    result.setCode(MergeMessage.NOT_CHECKUP.getCode());
                    result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                    continue;
                }
                // 较高层级存在提交记录, 或 下级 存在未提交的记录
                if (!isLeaf) {
                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenarioId, yearId, periodId, orgId);
                    // Sub-level checks apply only to non-leaf organizations whose merge source is
                    // SIRpt.
                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                    if (isSIRpt) {
                        // A non-blank return names a lower organization that blocks this one at
                        // the current step sort. On COMMIT, the code then checks whether any
                        // subordinate's PC is still uncommitted.
                        String subOrgNumber = mergeService.checkSubLevel(modelId, scenarioId, yearId, periodId, orgId, stepSort);
                        if (StringUtils.isNotBlank(subOrgNumber)) {
                            result.add(String.format(MergeMessage.CANT_HIGN.getText(), orgNumber, subOrgNumber));
                            continue;
                        } else if (StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                            String subOrgNotCommitNumber = mergeService.checkSubPcStatus(modelId, scenarioId, yearId, periodId, orgId);
                            if (StringUtils.isNotBlank(subOrgNotCommitNumber)) {
                                result.add(String.format(MergeMessage.HAS_PCNOTCOMMIT.getText(), orgNumber, subOrgNotCommitNumber));
                                continue;
                            }
                        }
                    }
                }

                // 是否检查校验状态
                if (checkCurrentSceneCheckParam(modelId, scenarioNum) && StageOpTypeEnum.COMMIT.getCode().equals(opType) && !Objects.equals("C", mcData.getString("checkstatus"))) {
                    // This runs only when checkCurrentSceneCheckParam returns true and the
                    // operation is COMMIT; the EC record's checkstatus must then be C.
                    result.add(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
                    continue;
                }

                // 是否检查报表已提交
                if (checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)) {
                    // Any report number returned means the organization still has unsubmitted
                    // reports.
                    List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatus(modelId, orgId, scenarioId, yearId, periodId);
                    if (!notSubmitReportNumber.isEmpty()) {
                        result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                        continue;
                    }
                }
            }

            if ("PC".equals(ecOrPc)) {
                // For PC, the PC flow must not be submitted yet, conversion must have succeeded,
                // and the EC flow must already be submitted. The PC chk status then goes through
                // the same CM004 gate used for EC.
                if (mcStatus.getPcFlow().isFlowSubmit()) {
                    result.addError(String.format(MergeMessage.HAS_PC_SUBMIT.getText(), orgNumber));
                    continue;
                }
                // 是否折算
                if (!mcStatus.getConvert().isSuccess()) {
                    result.add(String.format(MergeMessage.NOT_CONVERT.getText(), orgNumber));
                    continue;
                }
                // EC是否已提交
                if (!mcStatus.getFlow().isFlowSubmit()) {
                    result.add(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                    continue;
                }
                // 是否存在未完成的校核项目
                if (isCommitCheck && !notCheckChkOrg.contains(orgNumber) && !mcStatus.getPcChkStatus().isSuccess()) {
                    result.setCode(MergeMessage.NOT_CHECKUP.getCode());
                    result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                    continue;
                }
                // 是否检查报表已提交
                if (checkReportSubmit && !notCheckReportSubmitOrgNumbers.contains(orgNumber)) {
                    // The PC report check uses the parent's currency. It is skipped for root
                    // children and when the currency member cannot be found, since
                    // NotFoundTreeNode is a sentinel rather than null.
                    IDNumberTreeNode parent = orgNode.getParent();
                    if (parent != null && !"Entity".equals(parent.getNumber())) {
                        String modelNumber = MemberReader.findModelNumberById(modelId);
                        IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", parent.getCurrency());
                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                            List<String> notSubmitReportNumber = ReportServiceHelper.checkOrgReportCommitStatusWithCurrency(modelId, orgId, scenarioId, yearId, periodId, currencyNode.getId());
                            if (!notSubmitReportNumber.isEmpty()) {
                                result.add(String.format(MergeMessage.REPORT_NOT_SUBMIT.getText(), orgNumber));
                                continue;
                            }
                        }
                    }
                }
            }

            long taskId = mcData.getLong("flowtask.id");
            // An existing task must sit on a lower step than the target. For example, a current
            // task with sort 3 blocks a step of sort 3 but allows a step of sort 4. A task id
            // missing from taskMap also blocks the organization.
            if (taskId != 0L) {
                DynamicObject curTask = taskMap.get(taskId);
                if (curTask == null) {
                    logger.debug("Flow task is not exist");
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                } else if (curTask.getInt("flowstep.sort") >= stepSort) {
                    result.add(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                    continue;
                }
            }
            // Reaching this line means the organization passed every gate for the chosen EC or PC
            // side.
            checkedList.add(org);
        }
        return result;
    }

    @Override
    protected ResultBox submit() {
        // Builds one new flow task per organization in checkedList and points its EC or PC record
        // at that task. It then saves both lists in one transaction.
        ResultBox result = ResultBox.of();
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");
        String opType = (String) resultMap.get("stageoptype");

        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // Each new task gets a fresh global id, which is written both as the task id and into
            // the merge record.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            // The previous task and step are read before flowtask is overwritten on the next line;
            // reversing the order would link the new task to itself.
            long lastTaskId = mcData.getLong("flowtask.id");
            long lastStepId = mcData.getLong("flowtask.flowstep.id");
            mcData.set("flowtask", taskId);
            mcData.set("flowstatus", opType);
            mcList.add(mcData);

            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
            task.set("id", taskId);
            // bizid links the task back to the EC or PC record. laststep and lasttask chain it to
            // the prior position so the flow history can be followed.
            task.set("bizid", mcData.getLong("id"));
            task.set("flowstep", stepId);
            task.set("laststep", lastStepId);
            task.set("lasttask", lastTaskId);
            task.set("action", opType);
            task.set("actor", UserServiceHelper.getCurrentUserId());
            task.set("finishtime", TimeServiceHelper.now());
            task.set("opinion", opinion);
            task.set("traceid", RequestContext.get().getTraceId());
            taskList.add(task);
        }

        // The record update and the task insert share one transaction. On any exception it is
        // marked for rollback and the error text is added to the result instead of being thrown.
        try (TXHandle tx = TX.required()) {
            try {
                // 不更新实体修改日期
                OperateOption op = OperateOption.create();
                // updateModifyDate is set to false so this flow update does not change the
                // record's modify date.
                op.setVariableValue("updateModifyDate", "false");

                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]), op);
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
                // The debug line logs the count of saved records against the size of sortOrg, for
                // example 3/5 when two organizations failed check.
                logger.debug(StageOpTypeEnum.getEnumByCode(opType).getText() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + sortOrg.size());
            } catch (Exception ex) {
                tx.markRollback();
                result.addError(ex.toString());
            }
        }
        return result;
    }

    /**
     * Returns false when CM044 is disabled. When it is enabled, returns false only if the scene is
     * listed with the EXCEPTION type, and true otherwise; for example, an enabled setting with no
     * entry for the scene returns true.
     */
    private boolean checkCurrentSceneCheckParam(long modelId, String sceneNumber) {
        Pair<Boolean, List<SceneSettingVo>> cm044SceneSetting = ConfigServiceHelper.getCM044SceneSetting(modelId);
        if (cm044SceneSetting.p1) {
            for (SceneSettingVo sceneSettingVo : cm044SceneSetting.p2) {
                if (sceneNumber.equals(sceneSettingVo.getSceneNumber()) && CM053TypeEnum.EXCEPTION.getValue().equals(sceneSettingVo.getType())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
