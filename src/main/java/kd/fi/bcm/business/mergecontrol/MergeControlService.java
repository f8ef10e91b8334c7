/*
 * Serves the merge-control console. It builds one status row per organization from batched merge
 * data, flow tasks, adjustment and structure lookups. It checks and launches merge, calculate,
 * convert, contribution and check-up jobs: an ExecuteContext is filled from a FixedItem and a
 * MergeCondition, progress rows are saved in bcm_mergeprogressentity, then a dispatcher runs the
 * job. It also checks whether direct children have reached a flow step, derives check-formula
 * results per organization, and sends notice and reminder messages through an application cache
 * and the permission helpers. The only instance state is the MergeStatusService reference, and
 * every getInstance call returns a fresh service.
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.dispatch.CslService2Dispatcher;
import kd.fi.bcm.business.allinone.dispatch.CslServiceDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McCalculateDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McContributionDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McConvertDispatcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.chk.MergeChkCheckContext;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.check.CheckCancelCompleteExecutor;
import kd.fi.bcm.business.mergecontrol.check.CheckCompleteExecutor;
import kd.fi.bcm.business.mergecontrol.flow.FlowOpService;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.business.mergecontrol.flow.MergeArchiveExecutor;
import kd.fi.bcm.business.mergecontrol.flow.MergeCancelArchiveExecutor;
import kd.fi.bcm.business.mergecontrol.versioned.DataCancelVersionedExecutor;
import kd.fi.bcm.business.mergecontrol.versioned.DataVersionedExecutor;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MergeControlService {

    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeControlService.class);

    /**
     * Private so callers go through getInstance; nothing else is set up here besides the mcService
     * field initializer.
     */
    private MergeControlService() {
    }

    /**
     * No singleton is kept: each call builds a new service, and each new service fetches its own
     * MergeStatusService reference.
     */
    public static MergeControlService getInstance() {
        return new MergeControlService();
    }

    /**
     * Used for batch reads of per-organization merge data (status, EC/PC data rows, stage maps)
     * and for initializing merge-data rows before a one-key merge.
     */
    private final MergeStatusService mcService = MergeStatusService.getInstance();

    /**
     * Builds one row of entityType per organization from getOrgTree. All lookups are batched
     * before the loop so the loop does no per-row database queries, except through
     * getFlowName/getStageFlowName when a flow task must be resolved. entityType must declare
     * every column named by getProperties, including the stage columns that are added when
     * isFromCard is false. processType must be non-null because equals is called on it.
     */
    public DynamicObjectCollection queryMergeControlEntity(FixedItem fixedItem, Long pid, EntryType entityType, String pageItem, boolean isContainSelf, String processType, boolean isFromCard) {

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String modelNum = fixedItem.getModelNum();

        // The private overload always applies the user's permission filter, so rows the user
        // cannot see never reach the status lookups below.
        DynamicObjectCollection orgTree = getOrgTree(fixedItem, pid, pageItem, isContainSelf);

        DynamicObjectCollection result = new DynamicObjectCollection();

        Set<Long> memberIds = new HashSet<>();
        List<String> memberNumbers = new ArrayList<>();

        // Ids key the merge-data and versioning lookups; numbers key the non-merge structure
        // query, which stores organization numbers rather than ids.
        orgTree.forEach(o -> {
            memberIds.add(o.getLong("id"));
            memberNumbers.add(o.getString("number"));
        });

        // 组织合并状态
        Map<Long, MergeData> mcDataMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds);

        // Holds organization numbers that still have unaudited adjustment entries; matched against
        // orgNode.getNumber() when adjuststatus is set near the end of the loop.
        Set<String> unAuditOrSet = AdjustmentServiceHelper.collectUnAuditAdjust(modelId, scenarioId, yearId, periodId, orgTree);
        // Keyed by base organization id (copyfrom-resolved), so a copied organization shows the
        // merge data source of the organization it was copied from.
        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scenarioId, yearId, periodId);
        // Entries are "parentNumber!orgNumber" pairs for structure rows flagged as not merged. The
        // loop below rebuilds the same shape from the last two segments of longnumber to match
        // them.
        Set<String> nonMergeSet = getNonMerge(modelId, scenarioId, yearId, periodId, memberNumbers);
        // Maps stage level (Tuple p2) to stage id (p1). The level becomes part of the dynamic
        // column names flowstatusstage<level> and pcflowstatusstage<level>, which must line up
        // with getProperties.
        Map<String, Long> planStageMap = new HashMap<>(16);
        boolean isNeedDealStageShow = false;
        // Rows built for the card view never carry stage columns, so the stage plan is not even
        // loaded there.
        if (!isFromCard){  //如果是分阶段数据锁定，控制分阶段显示
            //获取方案和对应的阶段
            Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, scenarioId, yearId, periodId);
            // A plan id greater than zero means a staged data-lock plan exists for this scenario,
            // year and period; its stages become the dynamic columns.
            if(dataLockPlanInfo.p1 > 0){
                for (Tuple<Long, String, String> stageItem : dataLockPlanInfo.p2){
                    planStageMap.put(stageItem.p2,stageItem.p1);
                }
            }
            if(!planStageMap.isEmpty()){
                isNeedDealStageShow = true;
            }
        }
        // Collects ids of the default-currency merge data rows; flow tasks in bcm_flowtask point
        // at these ids through bizid.
        Set<Long> ecDataIdSet = new HashSet<>(mcDataMap.size());
        for (MergeData mergeData : mcDataMap.values()) {
            DynamicObject ecData = mergeData.getEcData();
            if (null != ecData) {
                ecDataIdSet.add(ecData.getLong("id"));
            }
        }
        Map<Long, Pair<String, Date>> flowDetailMap = new HashMap<>(ecDataIdSet.size());
        QFilter filter = new QFilter("bizid", QCP.in, ecDataIdSet);
        // Two datasets over the same filtered bcm_flowtask rows: the right one is reduced to the
        // latest finishtime per bizid. The join on both bizid and finishtime therefore keeps only
        // the latest task. Example: bizid 7 with tasks finished at 10:00 and 11:00 keeps only the
        // 11:00 row, so that actor is shown. Both datasets are closed by try-with-resources.
        try (DataSet lDataSet = QueryServiceHelper.queryDataSet("Query-Flow-Record-l",
                "bcm_flowtask",
                "id,bizid,actor.name,finishtime",
                filter.toArray(),
                null);
             DataSet rDataSet = QueryServiceHelper.queryDataSet("Query-Flow-Record-r",
                     "bcm_flowtask",
                     "bizid,finishtime",
                     filter.toArray(),
                     null)) {
            DataSet oneDataSet = lDataSet.join(rDataSet.groupBy(new String[]{"bizid"}).max("finishtime").finish())
                    .on("bizid","bizid")
                    .on("finishtime","finishtime")
                    .select(new String[]{
                            "bizid",
                            "actor.name",
                            "finishtime"})
                    .finish();
            // If two tasks share the same latest finishtime, both survive the join and the later
            // put for that bizid wins.
            oneDataSet.forEachRemaining(row -> flowDetailMap.put(row.getLong("bizid"), Pair.onePair(row.getString("actor.name"), row.getDate("finishtime"))));
        }

        // Numbers of organizations that are versioned in this scenario and period; only consulted
        // when the scenario itself is versioned.
        Set<String> versionOrgNumbers = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, memberIds);

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
        // A versioned scenario references another scenario through quoteNode. Non-versioned
        // organizations display that quoted scenario's name instead of the current one.
        boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        IDNumberTreeNode quoteNode = (IDNumberTreeNode) sceneNode.getProperty("quoteNode");

        for (DynamicObject org : orgTree) {

            long orgId = org.getLong("id");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);

            long baseOrgId = org.getLong("copyfrom");
            // copyfrom of 0 means the organization is its own base, so the merge-data-source
            // lookup uses its own id.
            baseOrgId = baseOrgId == 0L ? orgId : baseOrgId;
            String longNumber = org.getString("longnumber");
            boolean isLeaf = org.getBoolean("isleaf");

            DynamicObject rowObj = new DynamicObject(entityType);

            //组织统一设置属性
            for (String col : getOrgProperties()) {
                // Copies the shared organization columns straight from the tree row; the target
                // type must define the same property names.
                rowObj.set(col, org.get(col));
            }

            MergeData mergeData = mcDataMap.get(orgId);
            DynamicObject ecData = mergeData.getEcData();
            DynamicObject pcData = mergeData.getPcData();
            McStatus mcStatus = mergeData.getMergeStatus();
            // The EC flow name treats an empty or unknown status as "undone". The PC call passes
            // false so that children directly under the Entity root get an empty PC flow text.
            String flowStatus = getFlowName(orgNode, mcStatus.getFlow().getStatus(), ecData, true);
            String pcFlowStatus = getFlowName(orgNode, mcStatus.getPcFlow().getStatus(), pcData, false);

            String source = mdsMap.get(baseOrgId);
            // Organizations with no configured merge data source fall back to the SIRpt index, the
            // same default used when progress logs are written.
            if (!StringUtils.isNotBlank(source)) {
                source = MergeDataSourceEnum.SIRpt.getIndex();
            }

            // Only parent organizations have a merge status. The stored value is the status code
            // with the data-source index appended, so the console can decode both from one string.
            if (!isLeaf) {
                rowObj.set("mergestatus", mcStatus.getMergeStatus().getStatus() + source);
            }

            rowObj.set("calculatestatus", mcStatus.getCalculate().getStatus());
            rowObj.set("pccalculatestatus", mcStatus.getConvert().getStatus());
            rowObj.set("flowstatus", flowStatus);
            rowObj.set("pcflowstatus", pcFlowStatus);
            rowObj.set("archivestatus", mcStatus.getArchive().getStatus());
            // With the ERPT process type the row shows the default-currency check status; any
            // other value shows the converted-currency check status.
            String checkResult = processType.equals(AdjustTypeEnum.ERPT.getValue()) ? mcStatus.getChkStatus().getStatus() : mcStatus.getPcChkStatus().getStatus();

            rowObj.set("chkstatus", checkResult);
            // Reset to false first so only versioned organizations in a versioned scenario end up
            // marked true below.
            rowObj.set("isversioned", false);
            if(isNeedDealStageShow){ //需要处理分阶段流程状态
                Map<Long, StageMcStatus> stageMergeStatus = mergeData.getStageMergeStatusMap();
                for(Map.Entry<String, Long> entry : planStageMap.entrySet()){
                    String stageLevel = entry.getKey();
                    Long stageId = entry.getValue();
                    // May be null when the organization has no record for that stage;
                    // getStageFlowName treats null as an empty status.
                    StageMcStatus stageMcStatus = stageMergeStatus.get(stageId);
                    rowObj.set("flowstatusstage" + stageLevel, getStageFlowName(orgNode, stageMcStatus, true));
                    rowObj.set("pcflowstatusstage" + stageLevel, getStageFlowName(orgNode, stageMcStatus, false));
                }
            }
            String sceneName = sceneNode.getName();
            // In a versioned scenario, a non-versioned organization reads its data from the quoted
            // scenario, so that name is displayed; versioned ones keep the current name and are
            // flagged.
            if (isSceneQuote) {
                boolean isOrgVersioned = versionOrgNumbers.contains(orgNode.getNumber());
                if (!isOrgVersioned) {
                    sceneName = quoteNode.getName();
                } else {
                    rowObj.set("isversioned", true);
                }
            }
            rowObj.set("scenename", sceneName);
            // Defaults to "A" when there is no default-currency data or its checkstatus is empty.
            String checkStatus = "A";
            if (ecData != null && StringUtils.isNotEmpty(ecData.getString("checkstatus"))) {
                checkStatus = ecData.getString("checkstatus");
            }
            rowObj.set("checkstatus", checkStatus);
            rowObj.set("begintime", ecData == null ? null : ecData.getDate("begintime"));
            rowObj.set("endtime", ecData == null ? null : ecData.getDate("endtime"));
            rowObj.set("modifiername", ecData == null ? null : ecData.getString("modifier.name"));
            // 0 marks "no data row"; the flowDetailMap lookup below then finds nothing and the
            // flow user and time stay null.
            rowObj.set("ecdataid", ecData == null ? 0L : ecData.getLong("id") );
            rowObj.set("pcdataid", pcData == null ? 0L : pcData.getLong("id"));

            Pair<String, Date> lastFlowDetail = flowDetailMap.get(rowObj.getLong("ecdataid"));
            rowObj.set("flowusername", lastFlowDetail == null ? null : lastFlowDetail.p1);
            rowObj.set("flowtime", lastFlowDetail == null ? null : lastFlowDetail.p2);

            // Decides ismerge from the longnumber path. A single segment (the root) is always "1".
            // Longer paths keep only the last two segments, e.g. "Entity!A!B" becomes "A!B". The
            // result is "0" only when that parent!child pair is in nonMergeSet.
            String[] split = longNumber.split("!");
            if (split.length == 1) {
                rowObj.set("ismerge", "1");
            } else {
                if (split.length > 2) {
                    longNumber = split[split.length - 2] + "!" + split[split.length - 1];
                }
                if (nonMergeSet.contains(longNumber)) {
                    rowObj.set("ismerge", "0");
                } else {
                    rowObj.set("ismerge", "1");
                }
            }

            // 存在未审核调整分录的组织标记调整状态
            if (!"Entity".equalsIgnoreCase(orgNode.getNumber())) {
                // The Entity root itself never gets an adjuststatus; other rows get "1" when they
                // have unaudited adjustments, otherwise "0".
                rowObj.set("adjuststatus", unAuditOrSet.contains(orgNode.getNumber()) ? "1" : "0");
            }

            result.add(rowObj);

        }

        return result;
    }

    /**
     * Maps a flow status code to display text. "C" shows the submitted text. "B" with a data row
     * shows the live task status when a flow task id exists, otherwise "undone". Any other case,
     * including "B" without data, shows "undone" for EC. For PC it shows "undone" only when the
     * parent exists and is not the Entity root, otherwise "". Example: PC status "A" on a direct
     * child of Entity returns "".
     */
    public String getFlowName(IDNumberTreeNode orgNode, String status, DynamicObject mcData, boolean isEc) {
        String flowStatus = "";
        if ("C".equals(status)) {
            flowStatus = MergeMessage.FLOW_SUBMIT.getText();
        } else if (mcData != null && ("B".equals(status))) {
            long taskId = mcData.getLong("flowtask");
            if (taskId != 0) {
                flowStatus = FlowStepServiceHelper.getFlowTaskStatus(taskId);
            } else {
                flowStatus = MergeMessage.FLOW_UNDONE.getText();
            }
        } else {
            if (isEc) {
                flowStatus = MergeMessage.FLOW_UNDONE.getText();
            } else {
                if (orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber())) {
                    flowStatus = MergeMessage.FLOW_UNDONE.getText();
                }
            }
        }
        return flowStatus;
    }

    /**
     * Same decision table as getFlowName, but status and task id come from the stage record for
     * the chosen currency side. A null stage record becomes an empty status and falls into the
     * last branch. Here a task id must be strictly positive to be resolved.
     */
    public String getStageFlowName(IDNumberTreeNode orgNode, StageMcStatus stageStatus, boolean isEc) {
        String flowStatus = "";
        String status;
        long flowTaskId = 0;

        if (stageStatus == null) {
            status = "";
        } else {
            status = isEc ? stageStatus.getEcFlowStatus() : stageStatus.getPcFlowStatus();
            flowTaskId = isEc ? stageStatus.getEcFlowTaskId() : stageStatus.getPcFlowTaskId();
        }

        if ("C".equals(status)) {
            flowStatus = MergeMessage.FLOW_SUBMIT.getText();
        } else if ("B".equals(status)) {
            if (flowTaskId > 0) {
                flowStatus = FlowStepServiceHelper.getFlowTaskStatus(flowTaskId);
            } else {
                flowStatus = MergeMessage.FLOW_UNDONE.getText();
            }
        } else {
            if (isEc) {
                flowStatus = MergeMessage.FLOW_UNDONE.getText();
            } else {
                if (orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber())) {
                    flowStatus = MergeMessage.FLOW_UNDONE.getText();
                }
            }
        }
        return flowStatus;
    }

    private DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long pid, String pageItem, boolean isContainSelf) {
        return getOrgTree(fixedItem, pid, pageItem, isContainSelf, true);
    }

    /**
     * Optionally starts with pid's own row, then adds direct children, or all descendants when
     * pageItem is "show_table". It then drops rows without permission (when dealPerm), drops rows
     * outside the merge structure for the period, and finally applies the no-merge handling. If
     * pid's own row cannot be loaded it is silently left out.
     */
    public DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long pid, String pageItem, boolean isContainSelf, boolean dealPerm) {

        DynamicObjectCollection orgTree = new DynamicObjectCollection();

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNum = fixedItem.getFyNum();

        if (isContainSelf) {
            // Returns null for an id not found in this model, which is why the self row is
            // guarded.
            DynamicObject orgDyn = OrgServiceHelper.getOrg(modelId, pid);
            if (orgDyn != null) {
                orgTree.add(orgDyn);
            }
        }

        if (!"show_table".equals(pageItem)) {
            orgTree.addAll(OrgServiceHelper.getOrgChildren(Long.valueOf(modelId), pid.longValue()));
        } else {
            orgTree.addAll(OrgServiceHelper.getAllOrgChildren(Long.valueOf(modelId), pid.longValue()));
        }

        if (dealPerm) {
            // 常规组织过滤组织视图
            List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Returns the ids the current user has no permission on within the Entity dimension;
            // those rows are filtered out below.
            Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgId);

            // The stream yields a plain List, so a new DynamicObjectCollection is built to keep
            // the method's return type.
            List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
            orgTree = new DynamicObjectCollection();
            orgTree.addAll(dynList);
        }

        //常规组织过滤CSS组织视图
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
        // Called for its effect on orgTree: organizations not in the merge structure for this
        // scenario, year and period are dropped before the no-merge handling.
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);
        //无需合并组织处理
        OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, scenarioId, yearId, periodId);

        return orgTree;
    }

    /**
     * A null or zero organization id resolves the model's scheme numbered "DefaultScheme";
     * otherwise the organization's own consolidation scheme is read. Both paths return the id as a
     * string, and "0" when no row is found.
     */
    public String getSchemeById(Long modelId, Long orgId) {
        if (orgId == null || orgId == 0) {
            QFilter qf = new QFilter("model", QCP.equals, modelId);
            qf.and("number", QCP.equals, "DefaultScheme");
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_cslscheme", "id as cslschemeid,number", qf.toArray());
            return dyn == null ? "0" : dyn.getString("cslschemeid");
        }
        QFilter qf = new QFilter("id", QCP.equals, orgId);
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme.id as cslschemeid", qf.toArray());
        return dyn == null ? "0" : dyn.getString("cslschemeid");
    }

    /**
     * Returns the scheme name of the organization's consolidation scheme, or an empty string when
     * the organization row does not exist.
     */
    public String getSchemeNameById(Long orgId) {
        QFilter qf = new QFilter("id", QCP.equals, orgId);
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme.name as cslschemename", qf.toArray());
        return dyn == null ? "" : dyn.getString("cslschemename");
    }

    /**
     * Reads merge-structure rows flagged ismerge false for the given organization numbers in this
     * scenario, year and period. Each row becomes "parentNumber!orgNumber" so the same child can
     * be non-merged under one parent but merged under another.
     */
    private Set<String> getNonMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> memberNumbers) {
        QFBuilder qFilter = new QFBuilder("model", QCP.equals, modelId).and("scenario", QCP.equals, scenarioId)
                .and("year", QCP.equals, yearId).and("period", QCP.equals, periodId)
                .and("orgnumber", QCP.in, memberNumbers).add("ismerge", QCP.equals, Boolean.FALSE);
        DynamicObjectCollection dynColl = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", qFilter.toArray());
        return dynColl.stream().map(dyn -> dyn.getString("orgpnumber") + "!" + dyn.getString("orgnumber")).collect(Collectors.toSet());
    }

    /**
     * Combines structure rows flagged as not merged with organizations whose parent is a
     * label-type storage member; both are returned as "parent!child" pairs. With null orgNumbers,
     * every non-root, non-shared, non-exchange-rate member whose status is not "A" is scanned
     * after merge-structure filtering. Otherwise only the named members whose status is not "A"
     * are scanned.
     */
    public Set<String> getNonMergeOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
        // 排除存在标签标识的数据
        DynamicObjectCollection orgs;
        if (orgNumbers == null) {
            QFBuilder qf = new QFBuilder("model",QCP.equals, modelId).add("number", QCP.not_equals, "Entity")
                    .add("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.getOIndex())
                    .and("status", QCP.not_equals, "A").add("isexchangerate", QCP.equals, "0");
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number, parent.storagetype", qf.toArray());
            IDNumberTreeNode fyMember = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId);
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyMember.getNumber(), periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgs);
        } else {
            QFBuilder qf = new QFBuilder("model",QCP.equals, modelId).add("number", QCP.in, orgNumbers).and("status", QCP.not_equals, "A");
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number, parent.storagetype", qf.toArray());
        }
        Set<String> labelOrgs = new HashSet<>();
        orgs.forEach(o -> {
            // Children of a label-type parent are always treated as non-merged. Example: org B
            // under label L adds "L!B" regardless of the structure flags.
            if (!"Entity".equals(o.getString("number")) && StorageTypeEnum.LABEL.getOIndex().equals(o.getString("parent.storagetype"))) {
                labelOrgs.add(o.getString("parent.number") + "!" + o.getString("number"));
            }
        });
        // When no numbers were passed, the structure query uses the numbers of the members found
        // above, so both sources cover the same set.
        Collection<String> queryNumbers = orgNumbers != null ? orgNumbers
                : orgs.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
        Set<String> nonMergeOrgs = getNonMerge(modelId, scenarioId, yearId, periodId, queryNumbers);
        nonMergeOrgs.addAll(labelOrgs);
        return nonMergeOrgs;
    }

    /**
     * Expands a process group key into the process member numbers it covers. Null is treated as
     * "erpt", and an unknown key yields an empty set. A fresh set is built on each call, so
     * callers may modify it.
     */
    public Set<String> getRealProcessSet(String processNum) {
        Set<String> realProcess = new HashSet<>(10);
        if (processNum == null) {
            processNum = "erpt";
        }
        switch (processNum) {
            case "erpt":
                realProcess.add("EIRpt");
                realProcess.add("ERAdj");
                realProcess.add("ERpt");
                break;
            case "rpt":
                realProcess.add("IRpt");
                realProcess.add("RAdj");
                realProcess.add("Rpt");
                break;
            case "arpt":
                realProcess.add("ADJ");
                realProcess.add("ARPT");
                break;
            case "prpt":
                realProcess.add("CADJ");
                realProcess.add("PRPT");
                break;
            case "eje":
                realProcess.add("EJE");
                realProcess.add("EIT");
                realProcess.add("EICA");
                realProcess.add("EOther");
                realProcess.add("EOE");
                realProcess.add("ECF");
                break;
            case "cctotal":
                realProcess.add("CC");
                realProcess.add("CCADJ");
                realProcess.add("CCTotal");
                break;
            default:
                break;
        }

        return realProcess;
    }

    /**
     * Columns copied verbatim from organization rows into console rows; they are the first nine
     * columns of getProperties.
     */
    public List<String> getOrgProperties() {

        List<String> properties = new ArrayList<>(20);
        properties.add("id");
        properties.add("number");
        properties.add("longnumber");
        properties.add("name");
        properties.add("memberid");
        properties.add("level");
        properties.add("isleaf");
        properties.add("currencyname");
        properties.add("currencynumber");

        return properties;
    }

    /**
     * Full ordered column list for console rows. When not from the card view, two columns per
     * stage of the active data-lock plan are appended. They use the same stage level suffix as
     * queryMergeControlEntity, so the row type and the filled values match.
     */
    public List<String> getProperties(Long modelId, Long sceneId, Long yearId, Long periodId, boolean isFromCard) {

        List<String> properties = new ArrayList<>(20);
        properties.add("id");
        properties.add("number");
        properties.add("longnumber");
        properties.add("name");
        properties.add("memberid");
        properties.add("level");
        properties.add("isleaf");
        properties.add("currencyname");
        properties.add("currencynumber");
        properties.add("mergedatasource");
        properties.add("mergestatus");
        properties.add("calculatestatus");
        properties.add("pccalculatestatus");
        properties.add("flowstatus");
        properties.add("pcflowstatus");
        properties.add("checkstatus");
        properties.add("archivestatus");
        properties.add("chkstatus");
        properties.add("adjuststatus");
        properties.add("begintime");
        properties.add("endtime");
        properties.add("modifiername");
        properties.add("ecdataid");
        properties.add("pcdataid");
        properties.add("scenename");
        properties.add("isversioned");
        properties.add("ismerge");
        properties.add("flowusername");
        properties.add("flowtime");

        if(isFromCard){
            return properties;
        }
        Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, sceneId, yearId, periodId);
        if(dataLockPlanInfo.p1 > 0){
            for (Tuple<Long, String, String> stageItem : dataLockPlanInfo.p2){
                properties.add("flowstatusstage" + stageItem.p2);
                properties.add("pcflowstatusstage" + stageItem.p2);
            }
        }

        return properties;
    }

    /**
     * 检查合并控制台是否有正在处理的进度
     *
     * @param ctx FixedItem
     */
    public ResultBox checkOnProcessing(FixedItem ctx) {

        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        long orgId = ctx.getOrgId();

        // A distributed lock per model serializes the progress check across nodes, waiting up to
        // ten seconds. If the lock is not obtained in time, an empty ResultBox is returned without
        // checking.
        try (DLock lock = DLock.create("MergeControl-" + modelId)) {
            try {
                if (lock.tryLock(10 * 1000)) {
                    return MergeProgressHelper.checkOnProcessing(modelId, orgId, scenarioId, yearId, periodId);
                }
            } finally {
                lock.unlock();
            }
        }
        return ResultBox.of();
    }

    /**
     * 一键合并/子节点合并，返回进度ID
     */
    public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = fixedItem.getOrgId();
        String modelNum = fixedItem.getModelNum();

        // A one-key merge starts only while the default-currency flow is "none" or "needed".
        // Otherwise null is returned and no progress row is created, so callers must handle a null
        // id.
        McStatus status = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);
        if (!status.getFlow().isNone() && !status.getFlow().isNeeded()) {
            return null;
        }

        // 保存进度实体，存储进度ID到执行上下文
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        // Saves a OneKeyMerge progress row with leaf and parent counts and per-child merge-source
        // log rows; its id is what this method returns.
        DynamicObject mergeProgress = saveMergeProgressInfo(fixedItem, ctx.getUserId(), orgId, ctx.isMergeAll());
        long progressId = mergeProgress.getLong("id");
        ctx.setProgressId(progressId);
        // These flags mark the context as the entry point of a one-key merge starting at orgId, so
        // the dispatcher can tell the entry organization apart from the organizations it recurses
        // into.
        ctx.setCslInOne(true);
        ctx.setEntryCtx(true);
        ctx.setEntryOrgId(orgId);
        // Registers the progress with the shutdown hook so a JVM stop can be tied to this progress
        // id.
        JVMShutdownHook.monitorProgress(progressId);

        // 从父级组织开始逐级更新合并状态为“需要合并”
        try {
            // Failures while preparing statuses are only logged; the merge is still dispatched
            // below even if parent statuses or child merge-data rows were not prepared.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), false);
            Collection<Long> parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            // Resets the calculation status of the ancestors of the entry organization so they are
            // seen as needing a new merge after this run.
            MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, parentIds);

            DynamicObjectCollection orgChildren;
            // Merge scope 1 sets mergeAll, which pulls every descendant; otherwise only direct
            // children get merge-data rows prepared.
            if (ctx.isMergeAll()) {
                orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
            } else {
                orgChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
            }
            // 对版本化的场景需要处理是否版本化
            EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelId, fyId, periodId, scenarioId);
            List<Long> childIds = orgChildren.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
            boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
            // In a versioned scenario only children that are versioned there keep merge data of
            // their own, so the others are removed before initialization.
            if (isVersioned) {
                Set<String> parentVersionOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, fyId, periodId, childIds);
                childIds.removeIf(o -> {
                    IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, o);
                    return !parentVersionOrgs.contains(org.getNumber());
                });
            }
            // Creates any missing merge-data rows for the remaining children before the dispatcher
            // reads them.
            mcService.batchInitMcData(modelId, scenarioId, fyId, periodId, childIds);
        } catch (Exception e) {
            logger.error("UpdateParentsStatus error: ", e);
        }

        // 异步执行合并
        ThreadPoolService.runInThreadForMerge(() -> {
            if (ConfigServiceHelper.getBoolParam(modelId, "isNewDispatcher")) {
                new CslService2Dispatcher().dispatchService(ctx);
            } else {
                new CslServiceDispatcher().dispatchService(ctx);
            }
        });

        return progressId;
    }

    public Long execAllMerge(FixedItem fixedItem) {
        // Uses the default condition: all descendants, forced execution, and nothing skipped.
        MergeCondition condition = defaultMergeCondition();
        return executeCslInOne(fixedItem, condition);
    }

    public Long execAllMerge(FixedItem fixedItem, MergeCondition condition) {
        // A null condition falls back to the same defaults as the one-argument overload.
        if (condition == null) {
            condition = defaultMergeCondition();
        }
        return executeCslInOne(fixedItem, condition);
    }

    /**
     * Scope 1 makes fillExecuteContext set mergeAll. A merge condition of 2 sets forced execution.
     * Each skip flag is set only when its value is 1, so the 2s here keep every rule, check and
     * elimination step enabled.
     */
    public MergeCondition defaultMergeCondition() {
        MergeCondition condition = new MergeCondition();
        condition.setMergeScope(1);
        condition.setMergeCondition(2);
        condition.setEcRuleCondition(2);
        condition.setPcRuleCondition(2);
        condition.setInterCheckCondition(2);
        condition.setIntrElimCondition(2);
        condition.setCommonPaperElimCondition(2);
        condition.setInvElimCondition(2);
        return condition;
    }

    /**
     * Collects a message when the period is archived and another when the default-currency flow is
     * submitted or approved. It then appends the result of the concurrent-progress check, so
     * several reasons can be reported at once.
     */
    public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum opEnum) {

        ResultBox result = ResultBox.of();

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = fixedItem.getOrgId();

        McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);
        if (mcStatus.getArchive().isArchive()) {
            String msg = String.format(ResManager.loadKDString("当前情景财年期间已归档，不允许执行%s。", "MergeControlService_13", "fi-bcm-business"),
                    opEnum.getName());
            result.add(msg);
        }

        if (mcStatus.getFlow().isSubmitOrApproval()) {
            String msg = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程不是“处理中”，不允许执行%s。", "MergeControlService_12", "fi-bcm-business"),
                    opEnum.getName());
            result.add(msg);
        }

        // 并发问题：检查是否有正在处理的进度
        result.append((Supplier<ResultBox>) () -> checkOnProcessing(fixedItem));

        return result;
    }

    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum opEnum) {

        ResultBox result = ResultBox.of();

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        Collection<SimpleItem> orgList = fixedItem.getOrgList();

        // In a versioned scenario only versioned organizations are checked, since the others carry
        // no status of their own here.
        if (MergeControlHelper.isQuoteScene(modelId,scenarioId)) {
            orgList = orgList.stream().filter(e -> MergeControlHelper.isVersionedOrg(modelId, scenarioId, fyId, periodId, e.getId())).collect(Collectors.toList());
        }

        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, fyId, periodId,
                orgList.stream().map(o -> o.getId()).collect(Collectors.toList()));

        // Conversion is blocked only by a submitted or approved converted-currency flow. Every
        // other operation checks archiving and the default-currency flow instead.
        if (OpItemEnum.EXEC_CONVERT == opEnum) {

            boolean hasCvtFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getPcFlow().isSubmitOrApproval());
            if (hasCvtFlowSuccess) {
                String msg = String.format(ResManager.loadKDString("所选组织的折算币报表合并流程不是“处理中”，不可执行“%s”操作。", "MergeControlService_14",
                        "fi-bcm-business"), opEnum.getName());
                result.add(msg);
            }

        } else {

            boolean hasFlowArchive = mcStatusMap.values().stream().anyMatch(s -> s.getArchive().isArchive());
            boolean hasFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isSubmitOrApproval());
            if (hasFlowArchive) {
                String msg = String.format(ResManager.loadKDString("当前情景财年期间已归档，不允许执行%s。", "MergeControlService_13", "fi-bcm-business"),
                        opEnum.getName());
                result.add(msg);
            } else {
                String sceneNum = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
                String yearNum = MemberReader.findFyMemberById(modelId, fyId).getNumber();
                String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
                boolean existArchiving = LockScopeServiceHelper.isExistArchiving(modelId, sceneNum, yearNum, periodNum);
                if(existArchiving){
                    String msg = String.format(ResManager.loadKDString("当前情景财年期间已归档，不允许执行%s。", "MergeControlService_13", "fi-bcm-business"),opEnum.getName());
                    result.add(msg);
                }
            }
            if (hasFlowSuccess) {
                String msg = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程不是“处理中”，不允许执行%s。", "MergeControlService_12", "fi-bcm-business"),
                        opEnum.getName());
                result.add(msg);
            }

        }

        return result;
    }

    public void executeCalculate(FixedItem fixedItem, MergeCondition condition) {
        // Saves one Calculate progress row per selected organization (counting all descendants)
        // before the dispatcher reads them from the context.
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        fillCtxProgressIds(fixedItem, ctx, MergeTaskTypeEnum.Calculate.getCode());
        new McCalculateDispatcher().dispatchService(ctx);
    }

    private void fillCtxProgressIds(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        // Stores an orgId to progressId map under the "progressIds" key, so the dispatcher can
        // update each organization's progress separately.
        Map<Long, Long> progressIds = new HashMap<>(fixedItem.getOrgList().size());
        fixedItem.getOrgList().forEach(org -> {
            DynamicObject dyn = saveProgressInfo(fixedItem, org.getId(), taskType);
            progressIds.put(org.getId(), dyn.getLong("id"));
        });
        ctx.put("progressIds", progressIds);
    }

    public void fillCtxProgressIdByLeafOrg(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        // Counts only the organization itself as leaf or parent, for jobs that do not cover
        // children.
        DynamicObject dyn = saveProgressInfo(fixedItem, ctx.getOrg().getId(), taskType, false);
        ctx.setProgressId(dyn.getLong("id"));
    }

    public void fillCtxProgressIdForMergeSum(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        // 此处包含子节点
        DynamicObject dyn = saveProgressInfo(fixedItem, ctx.getOrg().getId(), taskType, true);
        ctx.setProgressId(dyn.getLong("id"));
    }

    public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {
        // No progress rows are created here, and doDispatchService is called instead of
        // dispatchService.
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        new McCalculateDispatcher().doDispatchService(ctx);
    }

    public void executeCalculate(String modelNumber, String orgNumber, String sceneNumber,
                                 String yearNumber, String periodNumber) {

        // Every number is required; the members are then resolved one by one, and the first
        // unknown one stops the call with a KDBizException.
        if (StringUtils.isEmpty(modelNumber) || StringUtils.isEmpty(orgNumber)
                || StringUtils.isEmpty(sceneNumber) || StringUtils.isEmpty(yearNumber) || StringUtils.isEmpty(periodNumber)) {
            throw new IllegalArgumentException("The parameter cannot be null");
        }

        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        // An unknown model number resolves to 0, which is treated as missing.
        if (modelId == 0L) {
            throw new KDBizException("modelNumber is not exist");
        }

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
        // Missing members come back as the shared NotFoundTreeNode instance, so an identity
        // comparison is enough.
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException("orgNumber is not exist");
        }

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, sceneNumber);
        if (sceneNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException("sceneNumber is not exist");
        }

        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, yearNumber);
        if (yearNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException("yearNumber is not exist");
        }

        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber);
        if (periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException("periodNumber is not exist");
        }

        // Builds a FixedItem for a single organization so the same context and progress code as
        // the console path can be reused.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(sceneNode.getId(), sceneNumber),
                SimpleItem.newOne(yearNode.getId(), yearNumber), SimpleItem.newOne(periodNode.getId(), periodNumber));
        List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgNode.getId(), orgNumber));
        fixedItem.setOrgList(orgList);

        MergeCondition calculateCondition = getDefaultCalculateCondition();

        ExecuteContext ctx = fillExecuteContext(fixedItem, calculateCondition);
        fillCtxProgressIds(fixedItem, ctx, MergeTaskTypeEnum.Calculate.getCode());
        new McCalculateDispatcher().doDispatchService(ctx);
    }

    /**
     * Only the EC rule flag (2, not skipped) and the check flag (1) are set. The forced-execution
     * flag then depends on what getMergeCondition returns for a fresh MergeCondition.
     */
    public MergeCondition getDefaultCalculateCondition() {
        MergeCondition calculateCondition = new MergeCondition();
        calculateCondition.setEcRuleCondition(2);
        //是否强制校验
        calculateCondition.setCheckCondition(1);
        return calculateCondition;
    }

    public void executeConvert(FixedItem fixedItem, MergeCondition condition) {
        // Saves one Convert progress row per selected organization before dispatching, mirroring
        // executeCalculate.
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        fillCtxProgressIds(fixedItem, ctx, MergeTaskTypeEnum.Convert.getCode());
        new McConvertDispatcher().dispatchService(ctx);
    }

    public void execContribution(FixedItem fixedItem) {
        // Contribution always runs with forced execution and one progress row covering all
        // descendants of the organization.
        ExecuteContext ctx = fillExecuteContext(fixedItem, true);
        DynamicObject dyn = saveProgressInfo(fixedItem, ctx.getOrg().getId(), MergeTaskTypeEnum.Contribution.getCode());
        ctx.setProgressId(dyn.getLong("id"));
        new McContributionDispatcher().dispatchService(ctx);
        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // The success log entry is written as soon as dispatchService returns without throwing.
        String opDescription = orgNode.getNumber() + " " + orgNode.getName() + " " + OpItemEnum.EXEC_CONTRIBUTION.getName() + ResultStatusEnum.SUCCESS.getName();
        OperationLogUtil.writeOperationLog(OpItemEnum.EXEC_CONTRIBUTION.getName(), opDescription, modelId, "bcm_mergecontrollist");
    }

    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType) {
        // Defaults to counting all descendants of the organization.
        return saveProgressInfo(fixedItem, orgId, taskType, true);
    }

    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean containsChild) {
        return saveProgressInfo(fixedItem, orgId, taskType, containsChild, true);
    }


    /**
     * Counts leaves and parent nodes among the organization's descendants (all or direct, after
     * merge-structure filtering), or classifies the organization alone when containsChild is
     * false. For check-up tasks it first stops matching runs. It then saves a new PROCESSING row.
     * Example: children A (leaf), B (parent), C (leaf) give leaf count 2 and sub count 1.
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean containsChild, boolean isMergeAll) {

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNumber = fixedItem.getFyNum();

        int leafCount = 0;
        int subCount = 0;
        if (containsChild) {
            DynamicObjectCollection orgChildren;
            if (isMergeAll) {
                orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
            } else {
                orgChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
            }

            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNumber, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);

            for (DynamicObject org : orgChildren) {
                if (org.getBoolean("isleaf")) {
                    leafCount++;
                } else {
                    subCount++;
                }
            }
        } else {
            // An id that resolves to no member leaves both counts at 0.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                if (org.isLeaf()) {
                    leafCount++;
                } else {
                    subCount++;
                }
            }
        }

        // 检查任务：中止当前用户相同范围内正在处理的进度
        if (MergeTaskTypeEnum.CheckUp.getCode().equals(taskType)) {
            // A running check-up counts as the same run only when user, organization, period scope
            // and both counts match, so a run of the same organization with a different child
            // scope is left alone.
            QFBuilder filter = new QFBuilder("userid", QCP.equals, RequestContext.get().getCurrUserId());
            filter.add("orgid", QCP.equals, orgId);
            filter.add("fstatus", QCP.equals, ProgressStatusEnum.PROCESSING.getCode());
            filter.add("tasktype", QCP.equals, taskType);
            filter.add("issueid", QCP.equals, modelId);
            filter.add("scenarioid", QCP.equals, scenarioId);
            filter.add("yearid", QCP.equals, yearId);
            filter.add("periodid", QCP.equals, periodId);
            filter.add("orgleafcount", QCP.equals, leafCount);
            filter.add("orgsubcount", QCP.equals, subCount);
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_mergeprogressentity", filter.toArray(), null, -1);
            List<Long> ids = primaryKeys.stream().map(LongUtil::toLong).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(ids)) {
                // Matching runs are marked TERMING and their abort flag is set; their worker
                // threads see the flag and stop early in checkUpChk.
                MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
                AbortThreadHelper.setMergerProcessAbortFlag(ids);
            }
        }

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        obj.set("userid", RequestContext.get().getCurrUserId());
        obj.set("orgid", orgId);
        obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        obj.set("tasktype", taskType);
        obj.set("issueid", modelId);
        obj.set("scenarioid", scenarioId);
        obj.set("yearid", yearId);
        obj.set("periodid", periodId);
        obj.set("orgleafcount", leafCount);
        obj.set("orgsubcount", subCount);
        obj.set("begintime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public void batchCheckUpChk(FixedItem fixedItem, boolean containsChild, String autoCalFlag) {
        // Each organization gets its own CheckUp progress row and runs checkUpChk to completion
        // before the next one starts, because checkUpChk waits on its latch.
        fixedItem.getOrgList().forEach(org -> {
            SimpleItem orgSI = SimpleItem.newOne(org.getId(), org.getNumber());
            DynamicObject dyn = saveProgressInfo(fixedItem, org.getId(), MergeTaskTypeEnum.CheckUp.getCode(), containsChild);
            checkUpChk(fixedItem, orgSI, dyn.getLong("id"), containsChild, autoCalFlag);
        });
    }

    public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> dataMap) {
        McContext mcContext = getMcContext(fixedItem);
        mcContext.setDataMap(dataMap);
        // Reads the operation type from dataMap. The mere presence of isIgnoreOrgEffect switches
        // that option on, and commitmethod "2" selects the FlowOpService constructor with the
        // extra TRUE argument.
        String opType = (String) dataMap.get("stageoptype");
        if (dataMap.get("isIgnoreOrgEffect") != null) {
            mcContext.setIgnoreOrgEffect(true);
        }
        String commitMethod = (String) dataMap.get("commitmethod");
        FlowOpService flowService;
        if("2".equals(commitMethod)){
            flowService = new FlowOpService(mcContext, opType, Boolean.TRUE);
        }else{
            flowService = new FlowOpService(mcContext, opType);
        }

        return flowService.doSubmit();
    }

    public ResultBox archive(FixedItem fixedItem) {
        McContext mcContext = getMcContext(fixedItem);
        // Archiving and cancelling both run an executor over a context built from the selected
        // organizations.
        IMergeExecutor srv = new MergeArchiveExecutor();
        return srv.doSubmit(mcContext);
    }

    public ResultBox cancelArchive(FixedItem fixedItem) {
        McContext mcContext = getMcContext(fixedItem);
        IMergeExecutor srv = new MergeCancelArchiveExecutor();
        return srv.doSubmit(mcContext);
    }

    /**
     * A null map or an organization with no entry allows the step. An entry whose permclass is 0
     * denies it. Otherwise the current user is checked against that permission class for the flow
     * step id. getApprPerm returns an empty map for root users and stores null for organizations
     * without a permission class, and both cases allow.
     */
    public boolean checkApprPerm(Map<String, DynamicObject> org2Perm, String orgNumber, Long flowstepId) {
        if (org2Perm == null) {
            return true;
        }
        DynamicObject permClass = org2Perm.get(orgNumber);
        if (permClass == null) {
            return true;
        }
        if (permClass.getLong("permclass") == 0) {
            return false;
        }
        return PermClassEntityHelper.isAuth(RequestContext.get().getCurrUserId(), permClass.getLong("permclass"), String.valueOf(flowstepId));
    }

    /**
     * 判断用户对组织当前流程步骤是否有权执行流程节点操作（决定“提交、退回”）
     */
    public boolean hasStepAuth(long modelId, Long userId, int flowSort, Long orgId) {
        // Flow step sort codes: 100 is the return step and 98 means submitting. The flowSort
        // argument uses the same scale.
        final int STEP_BACK = 100;
        final int STEP_SUBMIT = 98;
        final int STEP_PROCESSING = -1;

        // 填报中的数据可以提交和退回
        if (flowSort == -1) {
            // Data still being filled in (-1) can always be submitted or returned.
            return true;
        }

        // 无权限数据，不判断
        boolean hasData = ThreadCache.get("auth_info_exists_" + modelId, () -> {
            // Each lookup below is memoized in ThreadCache, so checking many organizations in one
            // request queries the database once per key.
            return QueryServiceHelper.exists("bcm_auth_info", new QFilter("model", "=", modelId).toArray());
        });
        if (!hasData) {
            // A model without any auth-info rows has no step restrictions at all.
            return true;
        }
        // 当前用户在该模型的受限列表中，不做步骤权限判断
        Set<Long> modelIds = ThreadCache.get("getLimitedModelListByUser", MemberPermHelper::getLimitedModelListByUser);
        if (modelIds.contains(modelId)) {
            return true;
        }

        // 表体的组织是否有权限
        Map<Long, Long> permMap = ThreadCache.get("getAllPermissionByModel_" + modelId, () -> {
            // Maps organization id to permission class id; if an organization has several entries,
            // the first one is kept.
            QFilter range = new QFilter("model", "=", modelId).and("entityname", "=", "bcm_entitymembertree");
            String fields = "entityid,permclass.id";
            DynamicObjectCollection permColl = QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());
            return permColl.stream().collect(Collectors.toMap(k -> k.getLong("entityid"), v -> v.getLong("permclass.id"), (dy1, dy2) -> dy1));
        });
        // 合并控制台没有权限分组的数据，没有权限类设置的数据，正常处理
        if (permMap.isEmpty()) {
            // No permission classes in the model, or none for this organization, means the step is
            // not restricted.
            return true;
        }
        Long permClassId = permMap.get(orgId);
        if (permClassId == null) {
            return true;
        }

        // 赋权给用户，获取相关的权限记录
        Map<Long, List<DynamicObject>> authInfoMap = ThreadCache.get("getAuthInfoListByUserGroup_" + modelId, () -> {
            // Gathers the user, the user's direct groups and their related parent groups, since an
            // auth row may name any of them.
            Set<Long> userorgroup = new HashSet<>(10);
            userorgroup.add(userId); // 赋权用户
            Set<Long> groupid = UserDistributeServiceHelper.queryAllGroupByUserId(userId); // 用户关联的直属用户组
            Set<String> grouprelid = PermClassEntityHelper.getRelGroupIds(groupid.stream().map(String::valueOf).collect(Collectors.toSet())); // 用户组的所有父组
            userorgroup.addAll(groupid);
            // grouprelid 现在是父子关系的用户组ID
            userorgroup.addAll(grouprelid.stream().map(Long::valueOf).collect(Collectors.toSet()));
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("users", "in", userorgroup);

            // 权限类ID、各级流程步骤
            String selectFields = "authclass.id,level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12,level13,level14";
            // Each auth row links a permission class to up to fourteen flow step ids in level1 to
            // level14.
            List<DynamicObject> authInfoRows = QueryServiceHelper.query("bcm_auth_info", selectFields, qf.toArray());

            return authInfoRows.stream().collect(Collectors.groupingBy(o -> o.getLong("authclass.id")));
        });
        List<DynamicObject> authInfoList = authInfoMap.get(permClassId);
        // The organization is restricted but nothing grants this user its permission class, so the
        // step is denied.
        if (authInfoList == null) {
            return false;
        }

        DynamicObjectCollection flowSteps = ThreadCache.get("FlowStepApprovalInfo_" + modelId, () -> FlowStepServiceHelper.getFlowSteps(modelId));
        Map<String, DynamicObject> flowStepMap = flowSteps
                .stream().collect(Collectors.toMap(dy -> dy.getString("id"), Function.identity(), (dy1, dy2) -> dy1));
        // The first granted step that fits allows the action. A return step (sort 100) fits only
        // while the data is submitting (98); any other step fits when the current sort is below
        // it. Example: current sort 3 with a granted step of sort 5 returns true; current sort 5
        // with only step 5 returns false.
        for (DynamicObject auth : authInfoList) {
            // 退回步骤的权限可处理提交中的数据，其它步骤按sort比较
            for (int j = 1; j <= 14; j++) {
                String authLevel = auth.getString("level" + j);
                if (!StringUtils.isBlank(authLevel) && flowStepMap.get(authLevel) != null) {
                    DynamicObject stepDyn = flowStepMap.get(authLevel);
                    int sort = stepDyn.getInt("sort");
                    if (sort == STEP_BACK && flowSort == STEP_SUBMIT) {
                        return true;
                    } else if (sort != STEP_BACK && flowSort < sort) { // 常规的都是自定义流程步骤，根据sort对比
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Root users of the model get an empty map, which makes checkApprPerm allow every
     * organization. Otherwise every requested number is mapped to its permission-class entity row,
     * or to null when the number is shared, unknown or has no class.
     */
    public Map<String, DynamicObject> getApprPerm(long modelId, Set<String> orgNumbers) {
        if (MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId))) {
            return new HashMap<>();
        }
        Map<String, DynamicObject> org2Perm = new HashMap<>(16);
        QFilter filter = new QFilter("number", QCP.in, orgNumbers);
        filter.and("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.getOIndex());
        filter.and("model", QCP.equals, LongUtil.toLong(modelId));
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "id, number", filter.toArray());
        Map<String, Long> orgNumber2Id = query.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id")));
        QFilter perFilter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        perFilter.and("entityname", QCP.equals, "bcm_entitymembertree");
        perFilter.and("entityid", QCP.in, orgNumber2Id.values());
        DynamicObjectCollection dc = QueryServiceHelper.query("bcm_permclass_entity", "entityid, permclass", perFilter.toArray());
        Map<Long, DynamicObject> orgId2Permclass = dc.stream().collect(Collectors.toMap(o -> o.getLong("entityid"), o -> o));
        for (String orgNumber : orgNumbers) {
            DynamicObject permClass = orgId2Permclass.get(orgNumber2Id.get(orgNumber));
            org2Perm.put(orgNumber, permClass);
        }
        return org2Perm;
    }

    /**
     * 获取当前组织下一层需要合并的组织列表
     */
    private DynamicObjectCollection getDirectSubOrgChildren(long modelId, long scenarioId, long yearId, long periodId, long parentId) {
        // Direct children that are in the merge structure for the period, minus those marked as
        // needing no merge, are the organizations whose flow progress a parent depends on.
        DynamicObjectCollection orgChildren = OrgServiceHelper.getOrgChildren(modelId, parentId);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode fyNumber = MemberReader.findFyMemberById(modelNumber, yearId);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNumber.getNumber(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
        DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(orgChildren, modelId, scenarioId, yearId, periodId);
        // 移除无需合并的组织
        orgChildren.removeAll(noMergeDoc);
        return orgChildren;
    }

    /**
     * 获取直属下级中流程未达到指定步骤的组织编码，多个以逗号分隔
     *
     * @param modelId    模型id
     * @param scenarioId 情景ID
     * @param yearId     年id
     * @param periodId   期间id
     * @param parentId   父组织id
     * @param stepSort   要达到的流程步骤其实做的是流程步骤的对比,-1是填报中,98是提交中,100退回,其它是常规的顺序
     */
    public String checkSubLevel(long modelId, long scenarioId, long yearId, long periodId, long parentId, int stepSort) {
        // 参数开启时不检查直属下级是否达到指定状态
        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
        // The parameter isNotCheckDirectLevelStatus turns the check off completely; an empty
        // string means "nothing blocking".
        if (isOpen) {
            return "";
        }
        // Returns the numbers of direct children whose default-currency flow is below stepSort,
        // comma-joined, or "" when none. A child with a flow task is judged by that task's step
        // sort. A child without a task is flagged only when stepSort is positive and its flow is
        // not submitted. Children without merge data or without an EC data row are never flagged.
        DynamicObjectCollection orgChildren = getDirectSubOrgChildren(modelId, scenarioId, yearId, periodId, parentId);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }

        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);

        Set<Long> taskIds = new HashSet<>(16);
        Map<Long, String> orgMap = new HashMap<>(16);
        List<String> tipOrgNumberSet = new ArrayList<>(10);


        for (DynamicObject org : orgChildren) {
            MergeData mergeData = mcMap.get(org.getLong("id"));
            if (mergeData != null) {
                DynamicObject ecData = mergeData.getEcData();
                if (ecData != null) {
                    long taskId = ecData.getLong("flowtask"); // 流程任务id
                    // The map goes from task id to organization number so flagged tasks can be
                    // turned back into organization numbers after the batched task query.
                    orgMap.put(taskId, ecData.getString("orgnumber"));
                    if (taskId > 0) {
                        taskIds.add(taskId);
                    } else {
                        if ((taskId == 0) && (stepSort > 0) && (!mergeData.getMergeStatus().getFlow().isFlowSubmit())) {
                            // 没有流程任务，不是提交状态，若要检测流程状态不是填报中，表示子组织都没有流程任务，判断为不符合要求的组织
                            tipOrgNumberSet.add(org.getString("number"));
                        }
                    }
                }
            }
        }

        DynamicObjectCollection taskColl = FlowStepServiceHelper.getFlowTasks(taskIds);
        for (DynamicObject taskRecord : taskColl) {
            // Example: with stepSort 5, a child whose task is at step 3 is flagged, while one at
            // step 6 passes.
            if (taskRecord.getInt("flowstep.sort") < stepSort) {  // 要达到的流程步骤其实做的是流程步骤的对比，-1是填报中，98是提交中，100退回，其它是常规的顺序
                tipOrgNumberSet.add(orgMap.get(taskRecord.getLong("id")));
            }
        }

        if (!tipOrgNumberSet.isEmpty()) {
            return String.join(",", tipOrgNumberSet);
        }
        return "";
    }

    /**
     * 获取直属下级中指定阶段流程未达到指定步骤的组织编码，多个以逗号分隔
     */
    public String checkSubLevelForStage(long modelId, long scenarioId, long yearId, long periodId, long parentId, int stepSort, long stageId) {
        // 参数开启时不检查直属下级是否达到指定状态
        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
        // Same skip parameter as checkSubLevel.
        if (isOpen) {
            return "";
        }
        DynamicObjectCollection orgChildren = getDirectSubOrgChildren(modelId, scenarioId, yearId, periodId, parentId);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }

        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);

        Set<Long> taskIds = new HashSet<>(16);
        Map<Long, String> orgMap = new HashMap<>(16);
        List<String> tipOrgNumberSet = new ArrayList<>(10);

        // Works like checkSubLevel but reads the flow task from the child's data row for the given
        // stage. A child with no row for that stage has task id 0 and is judged by the non-stage
        // flow submit status.
        for (DynamicObject org : orgChildren) {
            MergeData mergeData = mcMap.get(org.getLong("id"));
            if (mergeData != null) {
                long taskId = 0L;
                Map<Long, DynamicObject> ecStageDataMap = mergeData.getEcStageDataMap();
                DynamicObject ecStageMergeData = ecStageDataMap.get(stageId);
                if (ecStageMergeData != null) {
                    taskId = ecStageMergeData.getLong("flowtask");
                    orgMap.put(taskId, ecStageMergeData.getString("mergecontrol.orgnumber"));
                }
                if (taskId > 0) {
                    taskIds.add(taskId);
                }
                if ((taskId == 0) && (stepSort > 0) && (!mergeData.getMergeStatus().getFlow().isFlowSubmit())) {
                    tipOrgNumberSet.add(org.getString("number"));
                }
            }
        }

        DynamicObjectCollection taskColl = FlowStepServiceHelper.getFlowTasks(taskIds);
        for (DynamicObject taskRecord : taskColl) {
            if (taskRecord.getInt("flowstep.sort") < stepSort) {
                tipOrgNumberSet.add(orgMap.get(taskRecord.getLong("id")));
            }
        }

        if (!tipOrgNumberSet.isEmpty()) {
            return String.join(",", tipOrgNumberSet);
        }
        return "";
    }

    /**
     * 获取直属下级中折算币报表流程未提交的组织编码，多个以逗号分隔
     */
    public String checkSubPcStatus(long modelId, long scenarioId, long yearId, long periodId, long parentId) {

        // 此处获取的是第1层子组织列表，并判断下级组织是否达到上级组织要求的状态;
        // 参数开启时不检查直属下级是否达到指定状态
        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
        // Flags every direct merge child whose converted-currency flow is not submitted; the same
        // skip parameter returns "" up front.
        if (isOpen) {
            return "";
        }

        DynamicObjectCollection orgChildren = getDirectSubOrgChildren(modelId, scenarioId, yearId, periodId, parentId);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }

        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, yearId, periodId);
        List<String> tipOrgNumberSet = new ArrayList<>(10);
        for (DynamicObject orgChild : orgChildren) {
            McStatus mcStatus = mcStatusMap.get(orgChild.getLong("id"));
            // Each child is expected to have an entry in the status map, because the result is
            // dereferenced without a null check.
            if (!mcStatus.getPcFlow().isFlowSubmit()) {
                tipOrgNumberSet.add(orgChild.getString("number"));
            }
        }
        if (!tipOrgNumberSet.isEmpty()) {
            return String.join(",", tipOrgNumberSet);
        }
        return "";
    }

    /**
     * 获取直属下级中指定阶段折算币报表流程未提交的组织编码，多个以逗号分隔
     */
    public String checkSubPcStatusForStage(long modelId, long scenarioId, long yearId, long periodId, long parentId, long stageId) {
        // 参数开启时不检查直属下级是否达到指定状态
        boolean isOpen = ParamSettingServiceHelper.getBoolean(modelId, "isNotCheckDirectLevelStatus");
        // Stage variant of checkSubPcStatus; a child without a status for the stage gets the
        // default stage status, which is then tested for submission.
        if (isOpen) {
            return "";
        }

        DynamicObjectCollection orgChildren = getDirectSubOrgChildren(modelId, scenarioId, yearId, periodId, parentId);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }

        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);
        List<String> tipOrgNumberSet = new ArrayList<>(10);
        for (DynamicObject orgChild : orgChildren) {
            MergeData mergeData = mcMap.get(orgChild.getLong("id"));
            Map<Long, StageMcStatus> stageMergeStatusMap = mergeData.getStageMergeStatusMap();
            StageMcStatus stageMcStatus = stageMergeStatusMap.getOrDefault(stageId, StageMcStatus.DefaultStageMcStatus);
            if (!stageMcStatus.getPcFlow().isFlowSubmit()) {
                tipOrgNumberSet.add(orgChild.getString("number"));
            }
        }
        if (!tipOrgNumberSet.isEmpty()) {
            return String.join(",", tipOrgNumberSet);
        }
        return "";
    }

    public Map<Long, Pair<String, String>> getChkCheckResult(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String processType) {

        // 查询组织的复制来源，得到基础组织ID
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom", new QFilter("id", QCP.in, orgIds).toArray());
        // Check reports are stored against base organizations, so copies are mapped to their
        // copyfrom id before querying.
        Collection<Long> baseOrgIds = orgColl.stream().map(o -> o.getLong("copyfrom") == 0 ? o.getLong("id") : o.getLong("copyfrom")).collect(Collectors.toSet());

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));

        List<DynamicObject> chkReports;
        QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
        QFilter sceneFilter = new QFilter("scenario", QCP.equals, scenarioId);
        QFilter yearFilter = new QFilter("year", QCP.equals, yearId);
        QFilter periodFilter = new QFilter("period", QCP.equals, periodId);

        // In a versioned scenario, versioned organizations read reports from the current scenario
        // and the others from the quoted scenario. The two result lists are concatenated.
        if (isVersioned) {
            QFilter orgFilter;
            QFilter scenFilter;
            long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            Set<String> versionedOrgNums = MergeEntityService.getInstance().getVersionedOrgs(
                    modelId, scenarioId, yearId, periodId, orgIds);

            Set<Long> versionedOrgIds = new HashSet<>(versionedOrgNums.size());
            Set<Long> unVersionedOrgIds = new HashSet<>(16);
            for (Long orgId : baseOrgIds) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                // Ids that resolve to no member (id not above 0) are left out of both lists.
                if (orgNode.getId() > 0) {
                    if (versionedOrgNums.contains(orgNode.getNumber())) {
                        versionedOrgIds.add(orgId);
                    } else {
                        unVersionedOrgIds.add(orgId);
                    }
                }
            }
            orgFilter = new QFilter("org", QCP.in, versionedOrgIds);
            QFilter[] versionedFilter = new QFilter[]{modelFilter, sceneFilter, yearFilter,
                    periodFilter, orgFilter};
            chkReports = QueryServiceHelper
                    .query("bcm_chkreport", "id, org, chkresulttype, currency, process, orgparent,chkformula.id", versionedFilter);

            scenFilter = new QFilter("scenario", QCP.equals, quoteSceneId);
            orgFilter = new QFilter("org", QCP.in, unVersionedOrgIds);
            QFilter[] unVersionedFilter = new QFilter[]{modelFilter, scenFilter, yearFilter,
                    periodFilter, orgFilter};
            chkReports.addAll(QueryServiceHelper
                    .query("bcm_chkreport", "id, org, chkresulttype, currency, process, orgparent,chkformula.id", unVersionedFilter));

        } else {
            QFilter orgFilter = new QFilter("org", QCP.in, baseOrgIds);
            QFilter[] filter = new QFilter[]{modelFilter, sceneFilter, yearFilter, periodFilter, orgFilter};
            chkReports = QueryServiceHelper
                    .query("bcm_chkreport", "id, org, chkresulttype, currency, process, orgparent,chkformula.id", filter);
        }

        // 组织ID -> 启用的检查公式的检查结果
        Map<Long, List<DynamicObject>> orgChkMap = new HashMap<>(16);
        // Only reports whose check formula setting has the enabled status count; the rest are
        // dropped before grouping reports by organization.
        if (!chkReports.isEmpty()) {
            List<Long> chkSettingIds = chkReports.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
                    "id,status", new QFBuilder("id", QCP.in, chkSettingIds).toArray());
            Set<Long> enableSetting = chkSetting.stream().filter(setting -> CHKFormulaStatusEnum.enable.getIndex()
                    .equals(setting.getString("status"))).map(set -> set.getLong("id")).collect(Collectors.toSet());

            orgChkMap = chkReports.stream().filter(rep -> enableSetting.contains(rep.getLong("chkformula.id"))).collect(Collectors.groupingBy(e -> e.getLong("org")));
        }

        Map<Long, Pair<String, String>> orgId2ChkCheckResult = new HashMap<>(16);
        Map<Long, IDNumberTreeNode> currencys = MemberReader.getAllNodeFromCache("bcm_currencymembertree", modelId);
        Map<Long, IDNumberTreeNode> processs = MemberReader.getAllNodeFromCache("bcm_processmembertree", modelId);
        // 组织ID -> 币种编码
        Map<Long, String> orgId2CurrencyNumber = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter("id", QCP.in, orgIds).toArray(), yearId, periodId).stream()
                .filter(o -> o.get("currency.number") != null)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("currency.number")));

        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);

            long baseId = orgId; // 基础组织ID 或 本身ID
            // Shared organizations look up reports under their base member's id, matching how
            // reports are stored.
            if (orgNode.isShare()) {
                baseId = orgNode.getBaseTreeNode().getId();
            }

            List<DynamicObject> chkList = orgChkMap.get(baseId);
            if (chkList == null) {
                continue;
            }

            // 组织本币与上级组织都存在时才计算检查结果
            String orgEC = orgId2CurrencyNumber.get(orgId);
            IDNumberTreeNode parentNode = orgNode.getParent();
            // A result is produced only when the organization has a currency and a parent;
            // organizations skipped here are absent from the returned map.
            if (orgEC == null || parentNode == null) {
                continue;
            }

            // 上级组织币种作为折算币
            Long parentId = parentNode.getId();
            String parentNumber = parentNode.getNumber();
            String orgPC = orgId2CurrencyNumber.get(parentId);
            // The parent's currency acts as the converted currency. When it is missing from the
            // batch and the parent is not the Entity root, it is read from the parent's currency
            // setting.
            if (orgPC == null && !parentNumber.equals("Entity")) {
                // 从组织币种设置中获取上级组织币种
                DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(parentId, yearId, periodId);
                if (currencyDy != null) {
                    orgPC = currencyDy.getString("number");
                }
            }

            // Both sides start as "C" (no failure) and become "U" when an unpassed report applies.
            String ecResult = "C";
            String pcResult = "C";
            for (DynamicObject report : chkList) {
                // 检查的基准上级组织与组织的上级不等，则认为不存在此校验公式检查 ; 指定父组织的检查结果才显示;
                long orgparentId = report.getLong("orgparent");
                // An orgparent of 0 applies under any parent; otherwise the report counts only
                // under that specific parent.
                if (orgparentId != 0 && orgparentId != parentId) {
                    continue;
                }

                // id->number
                IDNumberTreeNode process = processs.get(report.getLong("process"));
                // Reports whose process or currency cannot be resolved in the cached member trees
                // are ignored.
                if (process == null || process.getId() == -1) {
                    continue;
                }
                String processNumber = process.getNumber();
                // id->number
                IDNumberTreeNode currency = currencys.get(report.getLong("currency"));
                if (currency == null || currency.getId() == -1) {
                    continue;
                }
                String reportCurrency = currency.getNumber();
                String chkResultType = report.getString("chkresulttype");

                // 检查结果为”否“， 表示有需要处理的检查结果;
                if (!chkResultType.equals(String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))) {
                    // Only reports whose result type is UNPASS can change a side to "U".
                    continue;
                }
                // 未指定流程时，同时判断本币(erpt)和折算币(rpt)
                if (processType == null) {
                    // Without a process type, one report marks at most one side: EC when it
                    // matches the organization's currency and an erpt process, otherwise PC when
                    // it matches the parent's currency and an rpt process. Example: org currency
                    // CNY, parent USD, unpassed ERpt report in CNY gives ("U","C").
                    if (ecResult.equals("C") && orgEC.equals(reportCurrency) && getRealProcessSet("erpt").contains(processNumber)) {
                        ecResult = "U";
                    } else if (pcResult.equals("C") && (orgPC != null && orgPC.equals(reportCurrency)) && getRealProcessSet("rpt").contains(processNumber)) {
                        pcResult = "U";
                    }
                } else if (getRealProcessSet(processType).contains(processNumber)) {
                    // 当前流程匹配的情况
                    if (processType.equals("erpt")) {
                        // With a process type, the first matching report decides and the loop
                        // stops. For "erpt" the currency is not compared; for any other type the
                        // report must be in the parent's currency.
                        ecResult = "U";
                        break;
                    } else if (orgPC != null && orgPC.equals(reportCurrency)) {
                        pcResult = "U";
                        break;
                    }
                }
            }
            orgId2ChkCheckResult.put(orgId, Pair.onePair(ecResult, pcResult));
        }
        return orgId2ChkCheckResult;
    }

    public List<Tuple<Long, String, String>> getUnCommitOrgs(FixedItem fixedItem, int mergeScope) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = fixedItem.getOrgId();
        String fyNum = fixedItem.getFyNum();

        DynamicObjectCollection children;
        // Scope 1 covers all descendants, any other value only direct children; both are then
        // limited to the merge structure of the period.
        if (mergeScope == 1) {
            children = OrgServiceHelper.getAllOrgChildren(modelId, orgId);
        } else {
            children = OrgServiceHelper.getOrgChildren(modelId, orgId);
        }

        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, children);

        // 查询子组织的合并状态
        List<Long> orgIds = children.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        List<Long> commitOrgIds = new ArrayList<>(orgIds.size());
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, fyId, periodId);
        // Organizations missing from the status map are treated as not submitted, because only
        // submitted ones are collected here.
        mcStatusMap.forEach((o, m) -> {
            if (m.getFlow().isFlowSubmit()) {
                commitOrgIds.add(o);
            }
        });
        // 从全部子节点查询流程未提交的基础组织
        return children.stream().filter(o -> !commitOrgIds.contains(o.getLong("id")))
                .map(s -> new Tuple<>(MemberReader.findEntityMemberById(modelId, s.getLong("id")).getBaseTreeNode().getId(),
                        s.getString("number"), s.getString("name")))
                .collect(Collectors.toList());
    }

    /**
     * Defaults to checking all descendants when containsChild is true.
     */
    public void checkUpChk(FixedItem fixedItem, SimpleItem org, long progressId, boolean containsChild, String autoCalFlag) {
        checkUpChk(fixedItem,org,progressId,containsChild,autoCalFlag,true);
    }

    /**
     * Runs the merge check service for the organization itself, or for every descendant (all or
     * direct, after merge-structure filtering) when containsChild is true; in that case the
     * organization itself is not checked. Each organization runs on the check thread pool and the
     * caller blocks until all are done, then closes the progress row. autoCalFlag must be
     * non-null; "0" runs both currencies, "1" only EC, "2" only PC.
     */
    public void checkUpChk(FixedItem fixedItem, SimpleItem org, long progressId, boolean containsChild, String autoCalFlag, boolean isMergeAll) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long periodId = fixedItem.getPeriodId();
        long orgId = org.getId();
        String yearNum = fixedItem.getFyNum();
        String periodNum = fixedItem.getPeriodNum();
        String orgNumber = org.getNumber();

        Map<Long, String> orgMap = new HashMap<>(16);
        if (!containsChild) {
            orgMap.put(orgId, orgNumber);
        } else {
            DynamicObjectCollection allChildren;
            if (isMergeAll) {
                allChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
            } else {
                allChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
            }

            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, allChildren);

            for (DynamicObject child : allChildren) {
                orgMap.put(child.getLong("id"), child.getString("number"));
            }
        }

        // One count per organization. Each task counts down exactly once, either on the abort path
        // or in its finally block, so await cannot hang on a task that returned early. With no
        // organizations the count is 0 and await returns at once.
        CountDownLatch latch = new CountDownLatch(orgMap.size());

        for (Map.Entry<Long, String> entry : orgMap.entrySet()) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,entry.getKey());
            IDNumberTreeNode parentOrgNode = orgNode.getParent();
            ThreadPoolService.runMergeChkThread(() -> {
                        // Only child-scoped runs with a real progress id can be aborted. Once the
                        // flag is set, later tasks skip their work, which lets a new check-up
                        // replace this one quickly.
                        if (containsChild && progressId != 0L) {
                            // 已中止的进度不再执行检查
                            if (AbortThreadHelper.isAbortMergerProcess(progressId)) {
                                latch.countDown();
                                return;
                            }
                        }
                        try {
                            // Organizations without a parent (the root) are not checked, because
                            // the check context needs a parent organization.
                            if (parentOrgNode != null) {
                                String ec = orgNode.getCurrency();
                                MergeChkCheckContext mergeChkCheckContext = new MergeChkCheckContext(fixedItem.getModel(),
                                        SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()), fixedItem.getFy(),
                                        fixedItem.getPeriod(), fixedItem.getScenario(), SimpleItem.newOne(parentOrgNode.getId(), parentOrgNode.getNumber()), ec);
                                // 0-全执行  1-只执行本币  2-只执行折算币 ;
                                if (autoCalFlag.equals("0") || autoCalFlag.equals("1")) {
                                    logger.info("MergeCheck_EC begin");
                                    // EC failures are logged here so that the PC check below still
                                    // runs for the same organization.
                                    try {
                                        MsServiceHelper.invokeMergeChkService(mergeChkCheckContext.toString());
                                    } catch (Exception e) {
                                        logger.error("MergeCheck_EC error", e);
                                    }
                                    logger.info("MergeCheck_EC end");
                                }

                                String pc = parentOrgNode.getCurrency();
                                // The PC check runs only when the parent's currency exists and
                                // differs from the organization's; otherwise it would repeat the
                                // EC check. Its failures are caught by the outer handler.
                                if ((pc != null && !pc.equals(ec)) && (autoCalFlag.equals("0") || autoCalFlag.equals("2"))) {
                                    logger.info("MergeCheck_PC begin");
                                    mergeChkCheckContext.setCurrencyNum(pc);
                                    MsServiceHelper.invokeMergeChkService(mergeChkCheckContext.toString());
                                    logger.info("MergeCheck_PC end");
                                }
                            }
                        } catch (Exception e) {
                            logger.error("MergeCheckErrorInfo:\n", e);
                        } finally {
                            latch.countDown();
                        }
                    }
            );
        }

        try {
            latch.await();
            // Without a progress id there is no row to close and no operation log. Otherwise the
            // final status is TERMINATION when the abort flag was set and SUCCESS in every other
            // case, even if individual checks logged errors.
            if (progressId != 0L) {
                ProgressStatusEnum status;
                if (AbortThreadHelper.isAbortMergerProcess(progressId)) {
                    status = ProgressStatusEnum.TERMINATION;
                } else {
                    status = ProgressStatusEnum.SUCCESS;
                }
                DynamicObject mergeProgress = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
                mergeProgress.set("fstatus", status.getCode());
                mergeProgress.set("endtime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{mergeProgress});

                String opDescription = String.format("%1$s %2$s %3$s %4$s %5$s", orgNumber, yearNum, periodNum, MergeTaskTypeEnum.CheckUp.getText(), status.getText());
                OperationLogUtil.writeOperationLog(MergeTaskTypeEnum.CheckUp.getText(), opDescription, modelId, "bcm_mergecontrollist");
            }
        } catch (InterruptedException ex) {
            // An interruption while waiting is rethrown unchecked; the finally block still clears
            // the cached check formulas for the model.
            throw new RuntimeException(ex);
        } finally {
            // 清除校验公式缓存
            GlobalCacheServiceHelper.invalidateCacheByKey("chkcheckcache_mergeChk-allChkFormulaModel-" + fixedItem.getModelNum());
        }
    }

    private McContext getMcContext(FixedItem fixedItem) {
        // Carries the full selected organization list; executors read their extra options from the
        // context's data map.
        return new McContext(fixedItem.getModel(), fixedItem.getScenario(), fixedItem.getFy(),
                fixedItem.getPeriod(), fixedItem.getOrgList());
    }

    /**
     * The context gets the current user and, when organizations are selected, an "orgs" entry of
     * "id,number" pairs joined by ";". Example: 11/A and 12/B give "11,A;12,B".
     */
    private ExecuteContext fillExecuteContext(FixedItem fixedItem, boolean isForceExec) {
        ExecuteContext ctx = new ExecuteContext(fixedItem.getModel(), fixedItem.getOrg(), fixedItem.getFy(),
                fixedItem.getPeriod(), fixedItem.getScenario(), isForceExec);
        ctx.setUserId(RequestContext.get().getCurrUserId());

        Collection<SimpleItem> orgList = fixedItem.getOrgList();
        if (CollectionUtils.isNotEmpty(orgList)) {
            StringBuilder str = new StringBuilder();
            orgList.forEach(t -> str.append(t.getId()).append(",").append(t.getNumber()).append(";"));
            str.deleteCharAt(str.length() - 1);
            ctx.put("orgs", str.toString());
        }
        return ctx;
    }

    private ExecuteContext fillExecuteContext(FixedItem fixedItem, MergeCondition condition) {
        // Forced execution requires merge condition 2. Every skip flag below is true only when its
        // condition equals 1, and a null condition leaves the context's own defaults.
        boolean isForceExec = condition != null && condition.getMergeCondition() == 2;
        ExecuteContext ctx = fillExecuteContext(fixedItem, isForceExec);

        if (condition != null) {
            ctx.setMergeAll(condition.getMergeScope() == 1);
            ctx.setSkipCheck(condition.getInterCheckCondition() == 1);
            ctx.setSkipPcRule(condition.getPcRuleCondition() == 1);
            ctx.setSkipEcRule(condition.getEcRuleCondition() == 1);
            ctx.setSkipInvElim(condition.getInvElimCondition() == 1);
            ctx.setSkipCommPaperElim(condition.getCommonPaperElimCondition() == 1);
            ctx.setSkipIntrElim(condition.getIntrElimCondition() == 1);
        }

        return ctx;
    }

    public ExecuteContext fillExecuteContextForTask(FixedItem fixedItem, MergeCondition condition) {
        // Public entry to the same context building, used when jobs are launched from tasks.
        return fillExecuteContext(fixedItem, condition);
    }

    /**
     * Counts leaves and parent nodes among the descendants (all or direct, after merge-structure
     * filtering), saves a OneKeyMerge progress row, initializes its progress cache, and writes a
     * bcm_mergedatasetlog row per parent child. Each log row records that child's current merge
     * data source, linked to the progress by logid.
     */
    private DynamicObject saveMergeProgressInfo(FixedItem fixedItem, long userId, long orgId, boolean isAll) {

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String fyNum = fixedItem.getFyNum();

        DynamicObjectCollection orgChildren;
        if (isAll) {
            orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
        } else {
            orgChildren = OrgServiceHelper.getDirectOrgChildren(modelId, orgId, true);
        }
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);

        int leafCount = 0;
        int subOrgCount = 0;
        List<Long> subOrgIds = new ArrayList<>();

        for (DynamicObject org : orgChildren) {
            if (org.getBoolean("isleaf")) {
                leafCount++;
            } else {
                subOrgCount++;
                subOrgIds.add(org.getLong("id"));
            }
        }

        Date now = TimeServiceHelper.now();
        // 存储进度实体
        long id = GlobalIdUtil.genGlobalLongId();
        // The id is generated before saving so the same value can key the progress cache and the
        // log rows.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        obj.set("id", id);
        obj.set("userid", userId);
        obj.set("orgid", orgId);
        obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        obj.set("tasktype", MergeTaskTypeEnum.OneKeyMerge.getCode());
        obj.set("issueid", modelId);
        obj.set("scenarioid", scenarioId);
        obj.set("yearid", fyId);
        obj.set("periodid", periodId);
        obj.set("orgleafcount", leafCount);
        obj.set("orgsubcount", subOrgCount);
        obj.set("begintime", now);
        SaveServiceHelper.save(new DynamicObject[]{obj});

        // The cache entry must exist before the merge thread starts reporting progress for this
        // id.
        ProgressCacheHelper.initProcess(id);

        QFilter qcf = new QFilter("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.equals, LongUtil.toLong(scenarioId));
        qcf.and("year", QCP.equals, fyId);
        qcf.and("period", QCP.equals, periodId);
        // Only parent organizations have merge data sources, so only their settings are read and
        // logged.
        qcf.and("org", QCP.in, subOrgIds);

        DynamicObjectCollection mergeDataSets = QueryServiceHelper.query("bcm_mergesetentity", "org, mergedatasource", new QFilter[]{qcf});
        Map<Long, String> mdsMap = new HashMap<>(mergeDataSets.size());
        for (DynamicObject mds : mergeDataSets) {
            mdsMap.put(mds.getLong("org"), mds.getString("mergedatasource"));
        }

        long logId = obj.getLong("id");
        List<DynamicObject> mergeSetLogs = new ArrayList<>(subOrgIds.size());
        for (Long tempOrgId : subOrgIds) {
            DynamicObject mergeSetLog = BusinessDataServiceHelper.newDynamicObject("bcm_mergedatasetlog");
            mergeSetLog.set("logid", logId);
            mergeSetLog.set("org", tempOrgId);
            mergeSetLog.set("modifier", userId);
            mergeSetLog.set("modifytime", now);
            String value = mdsMap.get(tempOrgId);
            if (null != value) {
                mergeSetLog.set("mergedatasource", value);
            } else {
                // Children without a setting are logged with the SIRpt default, matching the
                // default used when console rows are built.
                mergeSetLog.set("mergedatasource", MergeDataSourceEnum.SIRpt.getIndex());
            }
            mergeSetLogs.add(mergeSetLog);
        }
        SaveServiceHelper.save(mergeSetLogs.toArray(new DynamicObject[0]));

        return obj;
    }

    public ResultBox updateCheckStatus(FixedItem fixedItem, boolean isComplete, Boolean includeChildren) {
        // includeChildren goes through the data map; isComplete picks between marking data checks
        // complete and cancelling that mark.
        McContext mcContext = getMcContext(fixedItem);
        // 是否包含下级组织的数据检查
        Map<String, Object> includeMap = new HashMap<>(2);
        includeMap.put("includeChildren", includeChildren);
        mcContext.setDataMap(includeMap);
        IMergeExecutor srv;
        if (isComplete) {
            srv = new CheckCompleteExecutor();
        } else {
            srv = new CheckCancelCompleteExecutor();
        }
        return srv.doSubmit(mcContext);
    }

    public ResultBox versioned(FixedItem fixedItem, Map<String, Object> resultMap) {
        // The caller's map is passed through as the context's data map for the versioning
        // executor.
        McContext mcContext = getMcContext(fixedItem);
        mcContext.setDataMap(resultMap);
        IMergeExecutor srv = new DataVersionedExecutor();
        return srv.doSubmit(mcContext);
    }

    public ResultBox cancelVersioned(FixedItem fixedItem, Map<String, Object> resultMap) {
        McContext mcContext = getMcContext(fixedItem);
        mcContext.setDataMap(resultMap);
        IMergeExecutor srv = new DataCancelVersionedExecutor();
        return srv.doSubmit(mcContext);
    }

    /**
     * 是否在执行合并后发送消息通知
     */
    private boolean isSendMessageByCslExecute(Long modelId){
        // Reads the model setting that turns on notices after a merge; both cache writing and
        // sending check it.
        return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_NOTICE_BY_MERGE.getNumber());
    }

    private String getOrgsCacheKey(Long progressId){
        // One cache key per progress, shared by all calculation threads of that progress.
        return "CslExecuteOrgs_" + progressId;
    }

    /**
     * 保存当前组织编码到缓存；
     * @param progressId 执行进度ID；
     * @param orgNumber 实际执行了计算的组织编码；
     */
    public void saveOrgCacheByCalc(Long progressId, String orgNumber, Long modelId) {
        // Does nothing unless merge notices are enabled for the model.
        if(!isSendMessageByCslExecute(modelId)){
            return;
        }
        String cacheKey = getOrgsCacheKey(progressId);
        long millis = 1000L * 10;
        // The lock per cache key makes the read-add-write of the shared set atomic across
        // concurrent calculation threads. If the lock is not obtained within ten seconds, the
        // organization is only logged and left out of the notice.
        try (DLock lock = DLock.create(cacheKey)) {
            if (lock.tryLock(millis)) {
                try {
                    Set<String> orgNumbers = AppCacheServiceHelper.get(cacheKey, Set.class);
                    if(null == orgNumbers){
                        orgNumbers = new HashSet<>(16);
                    }
                    orgNumbers.add(orgNumber);
                    // Stored with a lifetime of 1800 so a progress that never sends its notice
                    // does not keep the entry indefinitely.
                    AppCacheServiceHelper.put(cacheKey,orgNumbers ,1800);
                } finally {
                    lock.unlock();
                }
            } else {
                logger.info(String.format("进度[%s]中组织[%s]存入计算消息通知缓存失败，获取锁超时",progressId, orgNumber));
                return;
            }
        }
    }

    /**
     * 给缓存中实际执行计算的组织的有权限用户发送合并消息通知，完成后清除缓存；
     */
    public void sendMessageByCalc(Long progressId, Long entryOrgId, FixedItem fixedItem) {
        Long modelId = fixedItem.getModelId();
        String cacheKey = getOrgsCacheKey(progressId);
        Set<String> orgNumbers = (Set) AppCacheServiceHelper.get(cacheKey, Set.class);
        // These early returns come before the try, so the key is not removed here and is left to
        // its cache lifetime.
        if(CollectionUtils.isEmpty(orgNumbers) || !isSendMessageByCslExecute(modelId)){
            return;
        }

        try {
            Map<String, Set<Long>> org2users = MemberPermHelper.getHasEntityPermByNumber(fixedItem.getModelId(), orgNumbers.stream().collect(Collectors.toList()));
            // Merges the permitted users of every calculated organization into one distinct list;
            // each user receives a single notice naming the entry organization.
            List<Long> userList = org2users.values().stream().flatMap(s -> s.stream()).distinct().collect(Collectors.toList());
            if (CollectionUtils.isEmpty(userList)) {
                // 没有有权限的用户，不发送
                return;
            }

            String orgName = MemberReader.findEntityMemberById(modelId, entryOrgId).getName();
            String scene = MemberReader.findScenaMemberById(modelId, fixedItem.getScenarioId()).getName();
            String fy = MemberReader.findFyMemberById(modelId, fixedItem.getFyId()).getName();
            String period = MemberReader.findPeriodMemberById(modelId, fixedItem.getPeriodId()).getName();
            String username = RequestContext.get().getUserName();

            String title = ResManager.loadKDString("智能合并消息通知", "MergeControlService_17", "fi-bcm-business");
            String content = String.format(ResManager.loadKDString("【%1$s】在【%2$s】【%3$s】【%4$s】【%5$s】执行了智能合并",
                    "MergeControlService_18", "fi-bcm-business"), username, scene, fy, period, orgName);
            MessageServiceUtil.sendMessageByNotice(title, content, userList);
        } finally {
            // 做完所有操作都需要删除，避免缓存积压；
            AppCacheServiceHelper.remove(cacheKey);
        }
    }

    private void sendMessageByReminder(DynamicObject currentOrg, List<String> orgNumbers, String title) {
        if(CollectionUtils.isEmpty(orgNumbers)){
            return;
        }
        // The model, year, scenario and period names come from the parent data entity of
        // currentOrg, so currentOrg must be a row nested in such an object.
        DynamicObject parent = (DynamicObject) currentOrg.getParent();
        Long modelId = parent.getLong("model.id");
        // 根据当前组织+下级组织 获取有权限的用户;
        Map<String, Set<Long>> org2users = MemberPermHelper.getHasEntityPermByNumber(modelId, orgNumbers);
        if (org2users.isEmpty()) {
            return;
        }
        String contentFmt = ResManager.loadKDString("请按时提交【%1$s】【%2$s】【%3$s】【%4$s】", "MergeControlService_19",
                "fi-bcm-business");
        // 组装消息内容
        String modelNumber = parent.getString("model.number");
        String fy = parent.getString("year.name");
        String scene = parent.getString("scenario.name");
        String period = parent.getString("period.name");
        // Inverts organization to users into user to organizations so each user gets one message
        // listing all of their organizations. Example: user 1 permitted on A and B, user 2 on B,
        // gives one message naming A and B and one naming B.
        Map<Long, Set<String>> user2Orgs = Maps.newHashMap();
        for (Map.Entry<String, Set<Long>> entry : org2users.entrySet()) {
            for (Long user : entry.getValue()) {
                user2Orgs.computeIfAbsent(user, e -> Sets.newHashSet()).add(entry.getKey());
            }
        }
        for (Map.Entry<Long, Set<String>> entry : user2Orgs.entrySet()) {
            Long user = entry.getKey();
            Set<String> orgNames = entry.getValue().stream().map(e -> MemberReader.findEntityMemberByNum(modelNumber, e).getName()).collect(Collectors.toSet());
            String content = String.format(contentFmt, scene, fy, period, String.join(",", orgNames));
            MessageServiceUtil.sendMessageByNotice(title, content, Lists.newArrayList(user));
        }
    }

    /**
     * 合并状态催报
     */
    public void mergeReminder(FixedItem fixedItem, DynamicObject currentOrg) {
        // Takes all descendants (not the organization itself) that the user may see and that are
        // in the merge structure, then removes the no-merge ones below currentOrg. Organizations
        // whose default-currency flow is not "C" are reminded.
        DynamicObjectCollection orgTree = getOrgTreeSimple(fixedItem, currentOrg.getLong("id"), false, false, false);
        OrgServiceHelper.delNoMergeOrgListAllChildren(orgTree, fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(), currentOrg.getLong("id"));
        if (CollectionUtils.isEmpty(orgTree)) {
            return;
        }

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();

        Set<Long> orgIds = orgTree.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcDataMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);
        List<String> orgNumbers = mcDataMap.entrySet().stream().filter(e -> !Objects.equals("C", e.getValue().getMergeStatus().getFlow().getStatus())).map(e -> e.getValue().getOrgNode().getNumber()).collect(Collectors.toList());
        String title = ResManager.loadKDString("智能合并流程催报", "MergeControlService_20", "fi-bcm-business");
        sendMessageByReminder(currentOrg, orgNumbers, title);
    }

    /**
     * 合并任务催报
     */
    public String taskReminder(FixedItem fixedItem, DynamicObject currentOrg) {
        // Returns a message text when nothing can be reminded and null once reminders are sent, or
        // when no organizations remain. Only the first merge task record of the period is
        // consulted for the completed check.
        DynamicObjectCollection orgTree = getOrgTreeSimple(fixedItem, currentOrg.getLong("id"), false, false, false);
        OrgServiceHelper.delNoMergeOrgListAllChildren(orgTree, fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(), currentOrg.getLong("id"));
        if (CollectionUtils.isEmpty(orgTree)) {
            return null;
        }

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();

        List<TaskRecordModel> taskRecordList = UserTaskHelper.getTaskRecordByMerge(modelId, scenarioId, yearId, periodId);
        if (CollectionUtils.isEmpty(taskRecordList)) {
            return ResManager.loadKDString("当前期间不存在合并任务。","MergeControlService_22",
                    "fi-bcm-business");
        }

        if (TaskReocrdStatusEnum.COMPLETE == taskRecordList.get(0).getTaskRecordStatus()) {
            return String.format(ResManager.loadKDString("当前期间合并任务“%s”已完成。", "MergeControlService_23",
                            "fi-bcm-business"),taskRecordList.get(0).getTaskTemplateModel().getName());
        }

        // Task records are kept per base member, so tree ids are converted before looking up
        // processing user tasks.
        Set<Long> orgIds = QueryMemberDetailsHelper.change2BaseMember(orgTree.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));

        String selectProperties = "id,member";
        DynamicObjectCollection userTaskList = UserTaskHelper.queryUserTaskList(modelId, orgIds, taskRecordList.stream().map(e -> e.getId()).collect(Collectors.toSet()), TaskStatusEnum.PROCESSING, selectProperties);
        if (CollectionUtils.isEmpty(userTaskList)) {
            return String.format(ResManager.loadKDString("当前组织“%s”范围内不存在合并任务。",
                    "MergeControlService_24", "fi-bcm-business"), currentOrg.getString("name"));
        }

        // Reminds the organizations behind the processing user tasks, mapped back from member ids
        // to numbers.
        List<String> orgNumbers = userTaskList.stream().map(e -> MemberReader.findEntityMemberById(modelId, e.getLong("member")).getNumber()).collect(Collectors.toList());
        String title = ResManager.loadKDString("智能合并任务催报", "MergeControlService_21", "fi-bcm-business");
        sendMessageByReminder(currentOrg, orgNumbers, title);
        return null;
    }

    /**
     * Builds lightweight rows from the cached member tree instead of loading each organization,
     * then applies the permission and merge-structure filters. onlyMergeOrg removes every no-merge
     * organization. Otherwise the no-merge handling runs only when names are included.
     */
    public DynamicObjectCollection getOrgTreeSimple(FixedItem fixedItem, Long pid, boolean isContainSelf, boolean onlyMergeOrg, boolean isContainName) {

        DynamicObjectCollection orgTree = new DynamicObjectCollection();

        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNum = fixedItem.getFyNum();

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
        List<IDNumberTreeNode> list = new ArrayList<>(1 + orgNode.getAllChildren().size());
        if (isContainSelf) {
            list.add(orgNode);
        }
        list.addAll(orgNode.getAllChildren());

        // The row type comes from a one-row query whose select list matches the fields set below;
        // name is present only when isContainName is true.
        DynamicObjectType entityType = getOrg(modelId, pid, isContainName).getDynamicObjectType();
        for (IDNumberTreeNode node : list) {
            DynamicObject org = new DynamicObject(entityType);
            org.set("id", node.getId());
            org.set("number", node.getNumber());
            org.set("memberid", node.getId());
            org.set("copyfrom", node.getCopyfromId());
            if (isContainName) {
                org.set("name", node.getName());
            }
            orgTree.add(org);
        }

        // 常规组织过滤组织视图
        List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgId);

        List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
        orgTree = new DynamicObjectCollection();
        orgTree.addAll(dynList);

        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);

        if (onlyMergeOrg) {
            OrgServiceHelper.delNoMergeOrgListAll(orgTree, modelId, scenarioId, yearId, periodId);
        } else {
            if (isContainName) {
                OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, scenarioId, yearId, periodId);
            }
        }
        return orgTree;
    }

    /**
     * The select list aliases id as memberid so the returned type has the same fields
     * getOrgTreeSimple fills in.
     */
    private DynamicObjectCollection getOrg(Long modelId, long orgId, boolean isContainName) {
        QFilter qcs = new QFilter("model", QCP.equals, modelId);
        qcs.and("id", QCP.equals, orgId);
        final String ORGSELECT_FIELDS = "id,id as memberid,number,copyfrom";
        String orgSelectFields = ORGSELECT_FIELDS;
        if (isContainName) {
            orgSelectFields += ",name";
        }
        return QueryServiceHelper.query("bcm_entitymembertree", orgSelectFields, new QFilter[]{qcs});
    }

}
