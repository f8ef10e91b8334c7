/*
 * Copies the selected investment elimination worksheets (bcm_invlimsheetentity rows) of one
 * consolidation node from a source period into the target period, together with their extended
 * investment data rows (bcm_extenddata_inv). copyValidate and getSrcAndTargetTipNumber are checks
 * a caller runs before copying, and doCopyAndReturn does the copy under a distributed lock. The
 * copy first runs collectCopyData, which builds the new sheet objects and maps each data model to
 * accounts and shareholding relations. Next, buildInvElimPaperRemoveService schedules deletion of
 * target sheets that share the copied sheets' template numbers, and of the matching extended data.
 * One new transaction then deletes those rows, saves the new sheets and writes re-stamped copies
 * of the matching source extended data rows.
 */
package kd.fi.bcm.business.invest.sheet;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.invest.sheet.log.InvLimSheetLogServer;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 投资抵销底稿复制 业务类
 *
 */
public class InvLimSheetCopyFromService {
    /**
     * Ids of the selected source sheets; each element is converted with LongUtil.toLong before
     * querying.
     */
    private Object[] selectIds;
    /**
     * Node being copied; its number filters both the target sheets and the source extended data,
     * so source and target always refer to the same node.
     */
    private IDNumberTreeNode orgNode;
    /**
     * Target model, scenario, year, period and scheme; ids stamp the new sheets and numbers stamp
     * the new extended data rows.
     */
    private FixedItem tarF7;
    /**
     * Source period selection; its ids are only compared during validation, and its numbers filter
     * the source extended data query.
     */
    private FixedItem srcF7;

    /**
     * org的number字段
     */
    public static final String ORG_NUMBER = "number";
    /**
     * 底稿编码字段
     */
    public static final String DRAFT_NUMBER = "number";
    /**
     * 复制标识字段名
     */
    public static final String FROM_COPY = "fromCopy";
    /**
     * 底稿期间字段
     */
    public static final String DRAFT_PERIOD = "period";
    /**
     * 底稿情景字段
     */
    public static final String DRAFT_SCENARIO = "scenario";

    /**
     * 构造器
     *
     * @param selectIds 选中行id
     * @param orgNode   合并节点
     * @param tarF7     目标f7项
     * @param srcF7     源f7项
     */
    public InvLimSheetCopyFromService(Object[] selectIds, IDNumberTreeNode orgNode, FixedItem tarF7, FixedItem srcF7) {
        // Stores the arguments as given, without checks; every later method reads these four
        // fields.
        this.selectIds = selectIds;
        this.orgNode = orgNode;
        this.tarF7 = tarF7;
        this.srcF7 = srcF7;
    }

    /**
     * Runs every check and collects all failures, so several messages can come back together; an
     * empty list means the copy may proceed.
     */
    public List<String> copyValidate(){
        // The status lookup uses the storage org, which for a non-storage node is the node it was
        // copied from.
        long storageOrgId = getStorageOrgId();
        String orgNumber = orgNode.getNumber();
        List<String> notificationMsg = new ArrayList<>(16);
        if (selectIds == null || selectIds.length < 1) {
            String tip = ResManager.loadKDString("请至少选择一行数据进行操作。", "InvLimSheetCopyFromService_1", "fi-bcm-business", new Object[0]);
            notificationMsg.add(tip);
        }

        // Blocks only when all four ids match; for example, the same model, scenario and year with
        // a different period passes this check.
        if (srcF7.getModelId() == tarF7.getModelId()
                && srcF7.getScenarioId() == tarF7.getScenarioId()
                && srcF7.getFyId() == tarF7.getFyId()
                && srcF7.getPeriodId() == tarF7.getPeriodId()) {
            String tip = ResManager.loadKDString("源期间不能和目标期间相同。", "InvLimSheetCopyFromService_2", "fi-bcm-business", new Object[0]);
            notificationMsg.add(tip);
        }

        // When models differ, the check above cannot fire, so this message stands alone for that
        // case.
        if (srcF7.getModelId() != tarF7.getModelId()) {
            String tip = ResManager.loadKDString("源和目标的体系必须相同。", "InvLimSheetCopyFromService_3", "fi-bcm-business", new Object[0]);
            notificationMsg.add(tip);
        }

        // Target period must be open for this node's number under the "datastatus" flag.
        if (!PeriodSettingHelper.checkPeriodStatus(tarF7.getModelId(), orgNumber, tarF7.getScenarioId(), tarF7.getFyId(), tarF7.getPeriodId(), "datastatus")) {
            // The %1$s placeholder is filled afterwards by String.format with the node number; the
            // same pattern is used for the two status messages below.
            String tip = ResManager.loadKDString("组织%1$s的目标期间已关闭或未开启，无法进行操作。", "InvLimSheetCopyFromService_4", "fi-bcm-business", new Object[0]);
            notificationMsg.add(String.format(tip, orgNumber));
        }

        // Report status for the target period and storage org; archived and submitted are checked
        // independently and can both add messages.
        McStatus mcStatus = McStatus.getMcStatus(tarF7.getModelId(), storageOrgId, tarF7.getScenarioId(), tarF7.getFyId(), tarF7.getPeriodId());
        if (mcStatus.getArchive().isArchive()) {
            String tip = ResManager.loadKDString("组织%1$s的默认币报表流程状态为“已归档”，不可执行操作。", "InvLimSheetCopyFromService_5", "fi-bcm-business", new Object[0]);
            notificationMsg.add(String.format(tip, orgNumber));
        }
        if (mcStatus.getFlow().isSubmit()) {
            String tip = ResManager.loadKDString("组织%1$s的默认币报表状态为“已提交”，不可执行操作。", "InvLimSheetCopyFromService_6", "fi-bcm-business", new Object[0]);
            notificationMsg.add(String.format(tip, orgNumber));
        }
        return notificationMsg;
    }

    /**
     *  获取源和目标的billnumber
     * @return Pair
     */
    public Pair<StringJoiner,StringJoiner> getSrcAndTargetTipNumber(){

        // Both joiners use commas; src lists the selected sheet numbers and target lists the
        // existing target sheets that a copy would replace.
        StringJoiner src = new StringJoiner(",");
        StringJoiner target = new StringJoiner(",");
        // Converted the same way as in collectCopyData, so both methods query the same source
        // sheets.
        List<Long> selectIdList = Arrays.stream(selectIds).map(LongUtil::toLong).collect(Collectors.toList());
        DynamicObjectCollection copyFromDys = QueryServiceHelper.query("bcm_invlimsheetentity",
                "template.number,number", new QFBuilder("id", QCP.in,selectIdList).toArray());

        List<String> templateNumbers = new ArrayList<>(copyFromDys.size());
        for (DynamicObject copyFromDy : copyFromDys) {
            String number = copyFromDy.getString("number");
            String templateNumber = copyFromDy.getString("template.number");
            src.add(number);
            templateNumbers.add(templateNumber);
        }

        // Target sheets are found by template number, so two selected sheets sharing a template
        // still yield each matching target sheet once through the IN filter.
        DynamicObjectCollection targetDy = queryTargetInvLimSheet(templateNumbers, "number");
        for (DynamicObject dynamicObject : targetDy) {
            String number = dynamicObject.getString("number");
            target.add(number);
        }

        return Pair.onePair(src, target);
    }

    /**
     * 加锁执行复制操作
     *
     * @return 消息提示
     */
    public Pair<String, String> doCopyAndReturn() {
        // The lock key is built from the target numbers plus the node number, so sheet generation
        // or another copy into the same target period and node is kept out while this runs.
        String modelNum = tarF7.getModelNum();
        String scenarioNum = tarF7.getScenarioNum();
        String fyNum = tarF7.getFyNum();
        String periodNum = tarF7.getPeriodNum();
        try (DLock lock = DLock.create(InvSheetConstant.lockKey(modelNum, scenarioNum, fyNum, periodNum, orgNode.getNumber()))) {
            // tryLock does not wait; on failure the pair keeps the (success, fail) shape, with an
            // empty success text and a retry message.
            if (lock.tryLock()) {
                try {
                    return doCopyAndReturnNoLock();
                } finally {
                    // Unlocking in finally releases the lock even when the copy throws; the lock
                    // object itself is closed by try-with-resources.
                    lock.unlock();
                }
            } else {
                return Pair.onePair("", ResManager.loadKDString("目标期间合并节点正在生成底稿或被从其他期间复制，请稍后重试。", "InvLimSheetCopyFromService_10", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 执行复制操作（未加锁）
     *
     * @return 成功与失败提示语
     */
    public Pair<String, String> doCopyAndReturnNoLock() {


        List<DynamicObject> updateDys = new ArrayList<>(16);
        // Buffer of new extended data rows, flushed whenever it grows past 1000 and once more at
        // the end of the transaction.
        List<DynamicObject> saveDys = new ArrayList<>(16);
        // Shared with the removal service; it records each copied extended data row and is
        // finished with successLogAsync after the transaction.
        IInvLimSheetLogServer logServer = InvLimSheetLogServer.buildInvLimSheetLogServer(tarF7.getModelId(), tarF7.getScenarioId(), tarF7.getFyId(), tarF7.getPeriodId(), orgNode.getId(), InvLimSheetLogConstant.Operation.COPY_FROM);
        // 1. 收集复制数据
        CollectionResult copyData = collectCopyData();

        // 2. 构建删除服务
        InvElimPaperGenerateService removeService = buildInvElimPaperRemoveService(copyData, logServer);

        // Supplies the explicit id given to each new extended data row inside the transaction.
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        // Only the writes run in this new transaction; collecting data and preparing the removal
        // service happen before it.
        PlatUtil.executeWithTXNew(tx -> {

            // 3. 事务内删除底稿和分录
            removeService.deletePaperAndEntry();

            // 4. 先保存被复制的底稿
            List<DynamicObject> newDys = copyData.getNewDys();
            // Deletion runs first, so the old target sheets with the same templates are gone
            // before the new ones are saved; an empty list skips the save call.
            saveAndClearIfTrue(newDys, !newDys.isEmpty());

            // 5. 处理持股关系
            Map<String, Map<String, Set<InvShareRelationInfo>>> dataModelAcc2relation = copyData.getDataModel2relation();

            // One source query is made per data model, which comes from the templates' extdimid
            // number.
            dataModelAcc2relation.keySet().forEach(dataModel -> {

                Map<String, Set<InvShareRelationInfo>> row = dataModelAcc2relation.getOrDefault(dataModel, Collections.emptyMap());

                // Union of invested companies and shareholders over all accounts of this data
                // model, used only to narrow the query.
                Set<String> investedCompanyNumbers = new HashSet<>(16);
                Set<String> shareholderNumbers = new HashSet<>(16);

                row.values().forEach(v -> v.forEach(info -> {

                    String investedCompanyNumber = info.getInvestedCompanyNumber();
                    String shareholderNumber = info.getShareholderNumber();
                    investedCompanyNumbers.add(investedCompanyNumber);
                    shareholderNumbers.add(shareholderNumber);
                }));

                // The IN filters load a superset of the wanted rows; for example, relations (A
                // holds B) and (C holds D) give entity in {B,D} and internalcompany in {A,C}, so a
                // row with entity B and internalcompany C is loaded and then dropped by the
                // relation match below.
                QFBuilder qfBuilder2 = new QFBuilder("modelnumber", QCP.equals, srcF7.getModelNum())
                        .and("Scenario", QCP.equals, srcF7.getScenarioNum())
                        .and("Year", QCP.equals, srcF7.getFyNum())
                        .and("Period", QCP.equals, srcF7.getPeriodNum())
                        .and("org", QCP.equals, orgNode.getNumber())
                        .and("datamodel", QCP.equals, dataModel)
                        .and("account", QCP.in, row.keySet())
                        .and("entity", QCP.in, investedCompanyNumbers)
                        .and("internalcompany", QCP.in, shareholderNumbers);

                String selectedFields = "merge,account,internalcompany,entity,datatype,textext,numext,dateext,org,extendsgroup,templatenumber,relationtype,exttype,categorized";
                DynamicObjectCollection load = QueryServiceHelper.query("bcm_extenddata_inv", selectedFields, qfBuilder2.toArray());
                for (DynamicObject sourceDy : load) {

                    String acc = sourceDy.getString("account");
                    String belongOrg = sourceDy.getString("org");
                    String merge = sourceDy.getString("merge");
                    String invested = sourceDy.getString("entity");
                    String share = sourceDy.getString("internalcompany");
                    String relation = sourceDy.getString("relationtype");
                    String categorized = sourceDy.getString("categorized");

                    // An account with no collected relations gives an empty set, so none of its
                    // rows are copied.
                    Set<InvShareRelationInfo> invShareRelationInfos = row.getOrDefault(acc, Collections.emptySet());

                    // The comparison object is built from the row's org, merge, shareholder,
                    // invested company, relation type and categorized value, without a template
                    // number.
                    List<InvShareRelationInfo> infos = invShareRelationInfos
                            .stream()
                            .filter(info -> info.equals(
                                            new InvShareRelationInfo(
                                                    belongOrg,
                                                    merge,
                                                    share,
                                                    invested,
                                                    relation,
                                                    categorized
                                            )
                                    )
                            )
                            .collect(Collectors.toList());

                    // One new row is written per matching relation, each stamped with that
                    // relation's template number.
                    for (InvShareRelationInfo info : infos) {

                        // Added to the buffer before its fields are set; the buffer holds the
                        // reference, so the later sets are still saved.
                        DynamicObject newAddDy = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_inv");
                        saveDys.add(newAddDy);
                        newAddDy.set("datatype", sourceDy.get("datatype"));
                        newAddDy.set("textext", sourceDy.get("textext"));
                        newAddDy.set("numext", sourceDy.get("numext"));
                        newAddDy.set("dateext", sourceDy.get("dateext"));
                        newAddDy.set("org", sourceDy.get("org"));
                        newAddDy.set("merge", sourceDy.get("merge"));
                        newAddDy.set("entity", sourceDy.get("entity"));
                        newAddDy.set("account", sourceDy.get("account"));
                        newAddDy.set("extendsgroup", sourceDy.get("extendsgroup"));
                        newAddDy.set("templatenumber", info.getTempNumber());
                        newAddDy.set("internalcompany", sourceDy.get("internalcompany"));
                        newAddDy.set("relationtype", sourceDy.get("relationtype"));
                        newAddDy.set("categorized", sourceDy.get("categorized"));
                        newAddDy.set("exttype", sourceDy.get("exttype"));
                        // Data model comes from the loop key and not from the source row, and the
                        // four target numbers replace the source period.
                        newAddDy.set("datamodel", dataModel);
                        long id = idDistributor.getLongId();
                        newAddDy.set("id", id);
                        newAddDy.set("modelnumber", tarF7.getModelNum());
                        newAddDy.set("Scenario", tarF7.getScenarioNum());
                        newAddDy.set("Year", tarF7.getFyNum());
                        newAddDy.set("Period", tarF7.getPeriodNum());

                        // Example: when the 1001st row is added the list size is 1001, so all 1001
                        // rows are saved and the list is emptied.
                        saveAndClearIfTrue(saveDys, saveDys.size() > 1000);
                        updateIfTrue(updateDys, updateDys.size() > 1000);

                        // The row is logged after a possible flush, and still refers to the saved
                        // object.
                        logServer.logSheetDataCopy(newAddDy);
                    }
                }
            });
            // Final flush of whatever remains below the threshold.
            saveAndClearIfTrue(saveDys, !saveDys.isEmpty());
            updateIfTrue(updateDys, !updateDys.isEmpty());
        });

        // Reached only if the transaction completed without throwing.
        logServer.successLogAsync();

        // Each message list is joined with a newline and a space; fail holds template problems
        // from collection and errors from the removal service.
        return Pair.onePair(String.join("\n ", copyData.getSuccess()), String.join("\n ", copyData.getFail()));
    }


    /**
     * Builds the removal service for the target period and node, then registers all deletions on
     * it; the actual delete is run later by deletePaperAndEntry inside the transaction. Extended
     * data is scheduled both for the relations of the replaced target sheets and for the relations
     * of the copied sheets, so fresh copies never sit beside matching old rows.
     */
    private InvElimPaperGenerateService buildInvElimPaperRemoveService(CollectionResult copyData, IInvLimSheetLogServer logServer) {

        InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(tarF7.getModelId(), tarF7.getScenarioId()
                , tarF7.getFyId(), tarF7.getPeriodId(), orgNode.getId(), logServer);

        // Template numbers are read once and then cleared, so this must run after collectCopyData
        // and only once per result.
        List<Long> pks = getInvElimPaperRemoveIds(copyData.getNumberRmv());
        copyData.clearInvLimSheetRemoveNumber();
        List<Long> tempPks = new ArrayList<>(16);
        Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2RelationsRm = new HashMap<>(16);
        // With no target sheets to replace, only the copied sheets' relations are scheduled for
        // extended data deletion.
        if (!pks.isEmpty()) {
            invElimPaperGenerateService.collectDelSheet(tempPks, pks);
            invElimPaperGenerateService.collectDelEntryByTempPks(tempPks);
            invElimPaperGenerateService.deletePaperAndEntryFilter();
            invElimPaperGenerateService.collectTempModelAccRelation(modelAcc2RelationsRm);
            // Removal errors are reported to the user as copy failures.
            invElimPaperGenerateService.getErrMsg().forEach(copyData::addFailMsg);
        }

        Map<String, Map<String, Set<InvShareRelationInfo>>> dataModel2relation = copyData.getDataModel2relation();
        // Merges the copied relations into the relations gathered from the replaced sheets, per
        // data model and account.
        dataModel2relation.forEach((dataModel, acc2Relations) -> {

            Map<String, Set<InvShareRelationInfo>> acc2RelationsRm = modelAcc2RelationsRm.computeIfAbsent(dataModel, k -> new HashMap<>(16));
            acc2Relations.forEach((acc, relations) -> {
                Set<InvShareRelationInfo> invShareRelationInfosRm = acc2RelationsRm.computeIfAbsent(acc, k -> new HashSet<>(16));
                invShareRelationInfosRm.addAll(relations);
            });
        });
        invElimPaperGenerateService.collectDelExtendDataByModelAcc2Relation(modelAcc2RelationsRm);
        return invElimPaperGenerateService;
    }

    /**
     * Turns template numbers into ids of the existing target sheets; an empty list skips the query
     * entirely.
     */
    private List<Long> getInvElimPaperRemoveIds(List<String> numberRmv) {
        if (!numberRmv.isEmpty()) {

            DynamicObjectCollection id = queryTargetInvLimSheet(numberRmv, "id");
            return id.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }else {
            return Collections.emptyList();
        }
    }

    /**
     * The caller decides the condition, so one helper serves both the threshold flush and the
     * final flush; clearing afterwards keeps rows from being written twice.
     */
    private void updateIfTrue(List<DynamicObject> updateDys, boolean canUpdate) {
        if (canUpdate) {
            SaveServiceHelper.update(updateDys.toArray(new DynamicObject[0]));
            updateDys.clear();
        }
    }

    /**
     * Same pattern as updateIfTrue, but saving; it is used for both the new sheets and the
     * extended data rows.
     */
    private void saveAndClearIfTrue(List<DynamicObject> saveDys, boolean canSave) {

        if (canSave) {
            SaveServiceHelper.save(saveDys.toArray(new DynamicObject[0]));
            saveDys.clear();
        }
    }


    /**
     * Builds a new target sheet for each selected sheet whose template is distributed and enabled
     * for the target period. It records success and failure messages, the template numbers to
     * replace, and the account relations grouped by data model.
     */
    private CollectionResult collectCopyData() {

        List<Long> selectIdList = Arrays
                .stream(selectIds)
                .map(LongUtil::toLong)
                .collect(Collectors.toList());

        // Properties copied verbatim from the source sheet into the new one.
        List<String> commonProps = Lists.newArrayList("number", "name", "model", "entity", "template", "spreadjson", "data", "catalog", "groupid");
        // Templates distributed to the storage org in the target period, keyed by template id
        // below.
        DynamicObjectCollection templates = InvTemplateDistributionService.queryTemplateByEntityId(tarF7.getModelId(),
                getStorageOrgId(), tarF7.getFyId(), tarF7.getPeriodId(), tarF7.getScenarioId());

        Map<Long, DynamicObject> tempId2Status = templates.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        // A node without a parent has no parent templates, so sheets that rely on them fail with
        // the not-distributed message.
        DynamicObjectCollection parTemplates = orgNode.getParent() == null
                ? new DynamicObjectCollection() :
                InvTemplateDistributionService.
                        queryTemplateByEntityId(tarF7.getModelId(),
                                orgNode.getParent().getBaseTreeNode().getId(),
                                tarF7.getFyId(),
                                tarF7.getPeriodId(),
                                tarF7.getScenarioId());

        Map<Long, DynamicObject> parTempId2Status = parTemplates.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        List<String> queryProps = Lists.newArrayList("template.id", "template.number", "template.process.number", "from");
        queryProps.addAll(commonProps);
        DynamicObjectCollection copyFromDys = QueryServiceHelper.query("bcm_invlimsheetentity", String.join(",", queryProps),
                new QFBuilder("id", QCP.in,selectIdList).toArray());

        CollectionResult result = new CollectionResult(copyFromDys.size());
        Map<Long, Map<String, Set<InvShareRelationInfo>>> template2Location = new HashMap<>(16);
        // 底稿实体类型
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_invlimsheetentity");

        // 处理每条底稿
        for (DynamicObject copyFromDy : copyFromDys) {

            long templateId = copyFromDy.getLong("template.id");
            String tempNumber = copyFromDy.getString("template.number");
            String processNumber = copyFromDy.getString("template.process.number");
            String number = copyFromDy.getString("number");
            // Templates of an org-relation process are looked up for the node itself, and all
            // others for its parent.
            DynamicObject template = (OrgRelaProcessMembPool.isRelaProcess(processNumber) ? tempId2Status : parTempId2Status).get(templateId);

            if (null == template) {
                String msg = ResManager.loadKDString("源底稿【%1$s】对应模板暂未分配给目标合并节点，复制失败。", "InvLimSheetCopyFromService_9", "fi-bcm-business", new Object[0]);
                result.addFailMsg(String.format(msg, number));
                continue;
            }

            // The template must have ENABLE status in the target period, or the sheet is reported
            // as failed and skipped.
            if (!InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode().equals(template.getString("status"))) {
                String msg = ResManager.loadKDString("源底稿【%1$s】对应模板在目标期间版本不匹配或未启用，复制失败。", "InvLimSheetCopyFromService_7", "fi-bcm-business", new Object[0]);
                result.addFailMsg(String.format(msg, number));
                continue;
            }

            // Success is recorded here, once both template checks pass, before anything is saved.
            String msg = ResManager.loadKDString("%1$s复制成功。", "InvLimSheetCopyFromService_8", "fi-bcm-business", new Object[0]);
            result.addSuccessMsg(String.format(msg, number));

            // 待删除目标底稿的模板编码
            result.addInvLimSheetRemoveNumber(tempNumber);

            // New sheet object of the worksheet entity type; no id is set here.
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            for (String property : commonProps) {
                dynamicObject.set(property, copyFromDy.get(property));
            }

            // The first sheet of the deserialized workbook supplies both the relations and the
            // copy flag.
            SpreadManager data = JsonSerializerUtil.toSpreadManager(copyFromDy.getString("data"));
            Sheet effectiveSheet = data.getBook().getSheet(0);

            Map<String, Set<InvShareRelationInfo>> account2ShareRelation = collectAccount2ShareRelation(effectiveSheet, tempNumber, templateId);
            Map<String, Set<InvShareRelationInfo>> location = template2Location.computeIfAbsent(templateId, key -> new HashMap<>(16));
            account2ShareRelation.forEach((k, v) -> {

                Set<InvShareRelationInfo> invShareRelationInfos = location.computeIfAbsent(k, key -> new HashSet<>(16));
                invShareRelationInfos.addAll(v);
            });

            // 自动生成的底稿打上复制标识；复制后的底稿状态统一为存储
            String sheetStatus = copyFromDy.getString("from");
            // Only automatically generated sheets get the copy flag and re-serialized data; other
            // sheets keep the data copied through commonProps, and every copy is marked as
            // storage.
            if (SheetStatusEnum.AUTO.status().equals(sheetStatus)) {

                effectiveSheet.putUserObject(FROM_COPY, true);
                dynamicObject.set("data", ObjectSerialUtil.toByteSerialized(data));
            }
            dynamicObject.set(DRAFT_SCENARIO, tarF7.getScenarioId());
            dynamicObject.set("from", SheetStatusEnum.STORAGE.status());
            dynamicObject.set("year", tarF7.getFyId());
            dynamicObject.set(DRAFT_PERIOD, tarF7.getPeriodId());
            dynamicObject.set("cslscheme", tarF7.getSchemeId());
            dynamicObject.set("modifier", getUserId());
            dynamicObject.set("creator", getUserId());

            result.addNewTargetDy(dynamicObject);
        }

        // Each template id is mapped to its data model, and templates sharing a data model merge
        // their account relations.
        Set<Long> templateIds = template2Location.keySet();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", String.join(",",
                "extdimid.number", "id"), new QFBuilder("id", QCP.in, templateIds).toArray());

        for (DynamicObject dynamicObject : query) {
            String dataModel = dynamicObject.getString("extdimid.number");
            long tId = dynamicObject.getLong("id");
            Map<String, Set<InvShareRelationInfo>> row = template2Location.getOrDefault(tId, Collections.emptyMap());
            Map<String, Set<InvShareRelationInfo>> data = result.getAcc2RelationsByDataModel(dataModel);
            row.forEach((k, v) -> {

                Set<InvShareRelationInfo> invShareRelationInfos = data.computeIfAbsent(k, key -> new HashSet<>(16));
                invShareRelationInfos.addAll(v);
            });
        }
        return result;
    }

    /**
     * Every relation cell that has a shareholder and an invested company goes into one set, and
     * each account cell number maps to that same set. For example, two relation rows and three
     * accounts give three keys pointing to one two-element set. The caller copies the set into its
     * own sets, so the shared instance is not changed afterwards.
     */
    private Map<String, Set<InvShareRelationInfo>> collectAccount2ShareRelation(Sheet effectiveSheet, String tempNumber, long templateId) {

        Map<String, Set<InvShareRelationInfo>> account2Relation = new HashMap<>(16);
        Set<InvShareRelationInfo> invShareRelationInfos = new HashSet<>(16);
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(effectiveSheet, InvElimPaperGenerateService.getSpreadType(effectiveSheet, templateId));

        invPaperSheetIteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
            // The relation type is read from the cell user object keyed by the enum's simple class
            // name.
            String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());

            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);

            String unitOrg = (String) orgCell.getUserObject(ORG_NUMBER);
            String holder = (String) shareholderCell.getUserObject(ORG_NUMBER);
            String invest = (String) investedCell.getUserObject(ORG_NUMBER);

            // Relation rows missing either company number are skipped, while the unit org and
            // relation type may be null.
            if (Objects.nonNull(holder) && Objects.nonNull(invest)) {
                // The node number is the owning org, and the template number lets the copied
                // extended data be stamped per template.
                invShareRelationInfos.add(new InvShareRelationInfo(orgNode.getNumber(), unitOrg, holder, invest, relationType, categorized, tempNumber));
            }
        });

        invPaperSheetIteratorService.iterationAccCell(accCell -> {
            // Account cells store their account number under the same "number" key as org cells.
            Object accountNumber = accCell.getUserObject(ORG_NUMBER);
            if (Objects.nonNull(accountNumber)) {
                account2Relation.put(String.valueOf(accountNumber), invShareRelationInfos);
            }
        });
        return account2Relation;
    }

    private long getStorageOrgId() {
        // A non-storage node takes its id from the node it was copied from, and this id is used
        // for template distribution and report status.
        return StorageTypeEnum.STORAGE != orgNode.getStorageType() ? orgNode.getCopyfromId() : orgNode.getId();
    }

    private DynamicObjectCollection queryTargetInvLimSheet(List<String> templateNumbers,String selectFields) {

        // Target sheets for this node in the target model, scenario, year and period whose
        // template number is in the list.
        QFBuilder qfBuilder = new QFBuilder("template.number", QCP.in, templateNumbers).and("model", QCP.equals, tarF7.getModelId()).and(DRAFT_SCENARIO, QCP.equals, tarF7.getScenarioId()).and("year", QCP.equals, tarF7.getFyId()).and(DRAFT_PERIOD, QCP.equals, tarF7.getPeriodId()).and("entity.number", QCP.equals, orgNode.getNumber());
        return QueryServiceHelper.query("bcm_invlimsheetentity",selectFields, qfBuilder.toArray());
    }

    private long getUserId() {
        // The current user becomes both creator and modifier of each new sheet.
        return RequestContext.get().getCurrUserId();
    }


    /**
     * Accumulates collectCopyData's output for doCopyAndReturnNoLock and
     * buildInvElimPaperRemoveService.
     */
    private static class CollectionResult {
        private List<DynamicObject> newDys;
        private List<String> success;
        private List<String> fail;
        private List<String> numberRmv;
        private Map<String, Map<String, Set<InvShareRelationInfo>>> dataModel2relation;

        /**
         * size is the number of source sheets found, which bounds the new sheets and template
         * numbers.
         */
        public CollectionResult(int size) {
            this.newDys = new ArrayList<>(size);
            this.success = new ArrayList<>(16);
            this.fail = new ArrayList<>(16);
            this.numberRmv = new ArrayList<>(size);
            this.dataModel2relation = new HashMap<>(16);
        }

        public List<DynamicObject> getNewDys() {
            return newDys;
        }

        public List<String> getSuccess() {
            return success;
        }

        public List<String> getFail() {
            return fail;
        }

        public List<String> getNumberRmv() {
            return numberRmv;
        }

        public Map<String, Map<String, Set<InvShareRelationInfo>>> getDataModel2relation() {
            return dataModel2relation;
        }

        public void addInvLimSheetRemoveNumber(String number) {
            numberRmv.add(number);
        }

        public void addSuccessMsg(String msg) {
            success.add(msg);
        }

        public void addFailMsg(String msg) {
            fail.add(msg);
        }

        public void addNewTargetDy(DynamicObject dynamicObject) {
            newDys.add(dynamicObject);
        }

        public Map<String, Set<InvShareRelationInfo>> getAcc2RelationsByDataModel(String dataModel) {
            // Creates the account map on first use, so callers can add to it directly.
            return dataModel2relation.computeIfAbsent(dataModel, key -> new HashMap<>(16));
        }

        public void clearInvLimSheetRemoveNumber() {
            // After this, getNumberRmv returns null, so the template numbers must be read before
            // clearing.
            this.numberRmv = null;
        }
    }
}
