/*
 * Splits audited relation-process adjustment entries and re-shares them, group by group, as new
 * share entries under the merge node given by the "mergeorg" parameter. beforeDispose fixes the
 * organization scope, which is the node's effective children plus the node itself. Both the source
 * validator and dispose read that scope. The source validator rejects ineligible entries, using a
 * lazily built map of blocking reasons per organization. dispose skips sources with locked earlier
 * shares, builds and validates new shares, and saves them with the old relations removed in one
 * transaction. It keeps the new headers locked through a second sync transaction, then refreshes
 * all share organizations on a background thread.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOlapLockValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper.AdjustCommonShareTarCheckValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class SpiltShareOperationTask extends AbstractShareEntryTask {

    /**
     * Spans both transactions in dispose: keys are added and requested in the first and released
     * only after the second ends, or earlier if the first fails.
     */
    private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);
    /**
     * The node chosen by "mergeorg"; groups lifted in dispose are merged into this node's group.
     */
    private IDNumberTreeNode mergeOrgNode;
    /**
     * Read by the source validator, prepareOrgCheckMsgMap and dispose, so beforeDispose must have
     * filled it before any of them runs.
     */
    private List<IDNumberTreeNode> orgScope;
    /**
     * Organization number to its first blocking reason; organizations that pass every check have
     * no key, so a lookup returns null.
     */
    private Map<String, String> orgCheckMsgMap;

    /**
     * A missing or leaf node aborts with a KDBizException, because only a merge node with children
     * can receive the split shares.
     */
    @Override
    protected void beforeDispose() {
        super.beforeDispose();

        mergeOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", this.<Long>getUserDefineParam("mergeorg"));
        if (mergeOrgNode != IDNumberTreeNode.NotFoundTreeNode && !mergeOrgNode.isLeaf()) {

            // A new list is made so the removeIf and add below do not change the collection
            // returned by the node.
            this.orgScope = new ArrayList<>(mergeOrgNode.getAllChildren(1));
            // Asks which children are effective in the merge structure for the context's model,
            // scenario, year and period; the result is keyed by organization id.
            Map<Long, String> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(_ctx().getModelId(),
                    _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId()), this.orgScope.stream().map(p -> p.getId()).collect(Collectors.toList()));
            // Drops children absent from that map, e.g. children 10, 11 and 12 with only 10 and 12
            // effective leave 10 and 12.
            this.orgScope.removeIf(p -> !effectiveOrg.containsKey(p.getId()));
            // The selected node is added last, so old shares and organization checks also cover
            // it.
            this.orgScope.add(mergeOrgNode);
        } else {
            throw new KDBizException(ResManager.loadKDString("选中节点不存在或者非合并节点。", "SpiltShareOperationTask_1",
                    "fi-bcm-business", new Object[0]));
        }
    }


    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);

        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
        // setSkipOrg is called on this validator; write permission per scope organization is
        // looked up separately in prepareOrgCheckMsgMap.
        e.addValidator(new AdjustCheckPermValidator().setSkipOrg());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AbstractValidator() {
            // Computed once per validation run in beforeValidate and applied to every entry.
            boolean isExistArchiving;

            @Override
            protected void beforeValidate() {
                super.beforeValidate();

                // Archiving depends only on model, scenario, year and period, so one lookup covers
                // the whole batch.
                this.isExistArchiving = LockScopeServiceHelper.isExistArchiving(getCtx().getModelId(), getCtx().getScenariodNum(), getCtx().getFyNum(), getCtx().getPeriodNum());
                // The message map must exist before any validateSingle call reads it; it is cached
                // on the outer task.
                SpiltShareOperationTask.this.orgCheckMsgMap = SpiltShareOperationTask.this.prepareOrgCheckMsgMap();
            }

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                // An archived period fails every entry with the same message and skips the
                // remaining checks.
                if (this.isExistArchiving) {
                    addErrorMessage(adjust, ResManager.loadKDString("当前操作失败，因为当期期间分阶段方案已归档。", "SpiltShareOperationTask_16", "fi-bcm-business", new Object[0]));
                    return;
                }
                String process = adjust.getString("process");
                // Checks run in a fixed order and each branch adds at most one message: linked
                // source type, non-relation process, non-audited status, share origin, then a
                // blocked scope organization.
                if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype")) {
                    addErrorMessage(adjust, ResManager.loadKDString("分录为联动分录，操作失败。", "SpiltShareOperationTask_2",
                            "fi-bcm-business", new Object[0]));

                } else if (OrgRelaProcessMembPool.isRelaProcess(process)) {

                    if (RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
                        // Entries created by a share or share linkage are rejected, so only an
                        // original source entry can be split.
                        if (ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
                                || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"))) {
                            addErrorMessage(adjust, ResManager.loadKDString("只允许源调整抵销进行共享操作。", "SpiltShareOperationTask_5",
                                    "fi-bcm-business", new Object[0]));
                            return;
                        }
                        long srcId = adjust.getLong("id");
                        // anyMatch stops at the first scope organization that holds an old share
                        // of this source and has a blocking reason; e.g. blocked old shares in A
                        // and then B report only A's message.
                        SpiltShareOperationTask.this.orgScope.stream().anyMatch(orgNode -> {
                            Long oldShareId = searchOldRelationId(srcId, orgNode.getNumber());
                            String msg = SpiltShareOperationTask.this.orgCheckMsgMap.get(orgNode.getNumber());
                            // An organization with a blocking reason but no old share of this
                            // source (null or 0) does not fail the entry.
                            if (oldShareId != null && oldShareId != 0 && StringUtils.isNotEmpty(msg)) {
                                addErrorMessage(adjust, msg);
                                return true;
                            }
                            return false;
                        });

                    } else {
                        // Reached for relation-process entries in any status other than audit.
                        addErrorMessage(adjust, ResManager.loadKDString("只允许共享审核状态的调整抵销。", "SpiltShareOperationTask_4",
                                "fi-bcm-business", new Object[0]));
                    }
                } else {
                    // Reached only for non-linked entries whose process is not a relation process.
                    addErrorMessage(adjust, ResManager.loadKDString("单体过程分录不支持执行拆分共享操作。", "SpiltShareOperationTask_3",
                            "fi-bcm-business", new Object[0]));
                }
            }
        });

    }

    /**
     * These run in dispose against the newly built share headers and entries, not the sources;
     * only ids that pass are saved.
     */
    @Override
    protected void onTarAddValidators(AdjustValidatorExecute e) {
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckDataSysToMDDValidator());
        e.addValidator(new AdjustCommonShareTarCheckValidator());
        e.addValidator(new AdjustCheckOlapLockValidator().setCheck(true));
    }

    /**
     * Per-source problems are recorded as errors and do not stop the other sources. Old share ids
     * are lock-checked in one batch, and the shares built for each passing source are validated
     * together. Only then are they saved, synced under locks and refreshed in the background.
     */
    @Override
    protected void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDataMap) {

        Map<Long, DynamicObject> oldAdjustHeaderMap = new HashMap<>();
        Map<Long, DynamicObject> newShareAdjustMap = new HashMap<>();
        Map<Long, List<DynamicObject>> newShareEntryMap = new HashMap<>();
        Map<Long, Long> share2SrcMap = new HashMap<>();
        // Used both to find old relations and to reject sources whose own merge organization is
        // inside the scope.
        Set<String> orgNumSet = orgScope.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        // 遍历源合并组织编码、旧分录，用于检查数据锁定
        HashMultimap<Long, Long> src2OldSharePkIds = HashMultimap.create();
        // Maps an old share id to the organization it was shared to, only to name that
        // organization in lock messages.
        Map<Long, String> oldSharePk2OrgNumMap = new HashMap<>(16);
        // An old share id of null or 0 means no earlier share for that source and organization, so
        // nothing is recorded.
        for (DynamicObject adjust : adjustDys) {
            long adjustPkId = adjust.getLong("id");

            for (String mergeNum : orgNumSet) {
                Long oldSharePkId = searchOldRelationId(adjustPkId, mergeNum);
                if (oldSharePkId != null && oldSharePkId != 0) {
                    src2OldSharePkIds.put(adjustPkId, oldSharePkId);
                    oldSharePk2OrgNumMap.put(oldSharePkId, mergeNum);
                }
            }
        }
        // A key in the result marks an old share that has locked rows, either its own or in
        // entries linked to it, and its table holds the lock texts.
        Map<Long, HashBasedTable<Long, Long, List<String>>> delLockScope = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(ResManager.loadKDString("拆分共享（打回历史分录）", "SpiltShareOperationTask_6",
                "fi-bcm-business", new Object[0]), _ctx(), src2OldSharePkIds.values(), null);
        for (DynamicObject adjust : adjustDys) {

            try {

                long adjustId = adjust.getLong("id");
                List<DynamicObject> entryList;
                // A source goes on only if it has entries and none of its old shares is locked;
                // anyMatch stops at the first locked one. A source with no entries is skipped
                // without any message.
                if (!CollectionUtil.isEmpty(entryList = adjustDataMap.get(adjustId)) && !src2OldSharePkIds.get(adjustId).stream().anyMatch(sharePkId -> {
                    if (delLockScope.containsKey(sharePkId)) {
                        HashBasedTable<Long, Long, List<String>> detailTable = delLockScope.get(sharePkId);
                        // A key whose table is null still blocks the source, but adds no message.
                        if (detailTable == null) return true;
                        //源合并组织在目标组织中的分录被锁定
                        if (detailTable.containsRow(sharePkId)) {
                            // A row keyed by the share id means rows of that share entry itself
                            // are locked; that row's lock texts are merged into one set.
                            addErrorOper(String.format(ResManager.loadKDString("%1$s : 源合并组织在目标组织%2$s的共享分录存在锁定的分录行，不可拆分共享，锁定信息如下：%3$s。", "SpiltShareOperationTask_7",
                                            "fi-bcm-business", new Object[0]), adjust.getString("number"),
                                    oldSharePk2OrgNumMap.get(sharePkId),
                                    detailTable.row(sharePkId).values().stream().flatMap(Collection::stream).collect(
                                            Collectors.toSet())));
                        } else {
                            // Otherwise the lock sits on entries linked to the share, so every
                            // cell of the table is reported.
                            addErrorOper(String.format(ResManager.loadKDString("%1$s : 源合并组织在目标组织%2$s的共享分录的联动分录存在锁定的分录行，不可拆分共享，锁定信息如下：%3$s。", "SpiltShareOperationTask_8",
                                            "fi-bcm-business", new Object[0]), adjust.getString("number"),
                                    oldSharePk2OrgNumMap.get(sharePkId),
                                    detailTable.values().stream().flatMap(Collection::stream).collect(
                                            Collectors.toSet())));
                        }

                        return true;
                    }
                    return false;
                })) {
                    IDNumberTreeNode srcMergeNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", DynUtils.getBaseId(adjust, "entity"));

                    // Rejected when the source's merge organization is the selected node or one of
                    // its scope organizations; continue moves on to the next source.
                    if (orgNumSet.contains(srcMergeNode.getNumber())) {
                        addErrorOper(String.format(ResManager.loadKDString("%1$s : 源合并组织在目标组织架构中存在，该分录数据不可拆分共享。", "SpiltShareOperationTask_9",
                                "fi-bcm-business", new Object[0]), adjust.getString("number")));
                        continue;
                    }
                    // Numbers of the source merge node's children, used to find groups whose
                    // common parent lies below the source.
                    Set<String> childSet = srcMergeNode.getAllChildren(1).stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                    // Keys are the nodes resolveCommonParentNode returns per entry group against
                    // the selected node; a key may be NotFoundTreeNode.
                    Map<IDNumberTreeNode, List<DynamicObject>> groupMap = resolveCommonParentNode(adjust, entryList, mergeOrgNode);

                    // Iterates a copy of the keys because the loop removes and adds map entries. A
                    // group is lifted when its parent was found, is not the selected node and is a
                    // child of the source; e.g. parent C under source S moves to the selected
                    // node's group.
                    new HashSet<>(groupMap.keySet()).stream()
                            .filter(cpNode -> cpNode != IDNumberTreeNode.NotFoundTreeNode && !cpNode.getNumber().equals(mergeOrgNode.getNumber()) && childSet.contains(cpNode.getNumber()))
                            .forEach(cpNode -> {
                                // The "groupnum" of the first entry names the group in the
                                // warning; an empty group is removed without a warning or a share.
                                List<DynamicObject> entrysList = groupMap.remove(cpNode);
                                if (!CollectionUtil.isEmpty(entrysList)) {
                                    addWarnOper(String.format(ResManager.loadKDString("%1$s : 分组%2$s拆分共享后的合并组织%3$s为源合并组织的下级合并，已自动提升共享至所选合并节点下。", "SpiltShareOperationTask_10",
                                            "fi-bcm-business", new Object[0]), adjust.getString("number"), entrysList.get(0).getString("groupnum"), cpNode.getNumber()));
                                    // computeIfAbsent appends to an existing selected-node group
                                    // or creates it, so several lifted groups end up in one share.
                                    groupMap.computeIfAbsent(mergeOrgNode, a -> Lists.newArrayList()).addAll(entrysList);
                                }
                            });

                    // One new header and entry list per remaining group; a null result from
                    // shareEntry produces nothing for that group.
                    groupMap.forEach((cpNode, entrys) -> {
                        Pair<DynamicObject, List<DynamicObject>> newSharePair = shareEntry(adjust, entrys, cpNode);
                        if (newSharePair != null) {
                            long newAdjustId = newSharePair.p1.getLong("id");
                            newShareAdjustMap.put(newAdjustId, newSharePair.p1);
                            newShareEntryMap.put(newAdjustId, newSharePair.p2);
                            // The new header is repaired against its entries before the target
                            // validators see it.
                            AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(newSharePair.p1, newSharePair.p2, true);
                            // Links each new share id back to its source so validation results can
                            // be mapped to sources.
                            share2SrcMap.put(newAdjustId, adjustId);
                        }
                    });

                    // Only sources that reached this point are recorded; the success loop reads
                    // source headers from this map.
                    oldAdjustHeaderMap.put(adjustId, adjust);

                }
            } catch (Throwable t) {
                // Shares already built for the failed source are removed from all three maps, so a
                // half-built source saves nothing.
                long failedId = adjust.getLong("id");
                share2SrcMap.entrySet().removeIf(en -> {
                    if (en.getValue() == failedId) {
                        newShareAdjustMap.remove(en.getKey());
                        newShareEntryMap.remove(en.getKey());
                        return true;
                    }
                    return false;
                });
                addErrorOper(adjust.getString("number") + " : " + AdjustmentServiceHelper.toString_Adj(t));
            }
        }


        List<Long> deleteRelationIdList = new ArrayList<>(16);
        List<DynamicObject> newShareHeaderList = new ArrayList<>();
        List<DynamicObject> newShareEntryList = new ArrayList<>();
        // All new shares are validated in one call; a source counts as succeeded when at least one
        // of its shares passes.
        OperationResult op = getTarValidator()
                .excute(Pair.onePair(new ArrayList<>(newShareAdjustMap.values()), newShareEntryMap));

        Set<Long> srcPkIds = new HashSet<>();
        op.getSuccessPkIds().forEach(pkId -> {
            long srcPkId = share2SrcMap.get(pkId);
            DynamicObject oldAdjustHeader = oldAdjustHeaderMap.get(srcPkId);
            DynamicObject newShareHeader = newShareAdjustMap.get(pkId);
            List<DynamicObject> newShareEntrys = newShareEntryMap.get(pkId);

            // Show sequence follows group order and is set only on shares that passed validation.
            AdjustConvertUtil.setAdjustDataShowSeq(newShareEntrys, AdjustDataSortRuleEnum.GROUPSEQ_SORT);

            // Prepares the source-to-share relation; batchUpdateNewShareRelation is called later
            // inside the save transaction.
            prepareInsertShareRelation(oldAdjustHeader, newShareHeader);

            newShareHeaderList.add(newShareHeader);
            newShareEntryList.addAll(newShareEntrys);
            // srcPkIds counts each source once and queues its old relations once; e.g. source 7
            // with two passing shares adds one success.
            if (srcPkIds.add(srcPkId)) {
                addSuccessCount();
                for (String mergeNum : orgNumSet) {
                    Long oldSharePkId = searchOldRelationId(srcPkId, mergeNum);
                    if (oldSharePkId != null && oldSharePkId != 0L) {
                        deleteRelationIdList.add(oldSharePkId);
                    }
                }
            }
        });
        // Only headers that passed validation receive numbers.
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", newShareHeaderList);
        deleteRelationIdList.remove(null);
        deleteRelationIdList.remove(0L);

        // Old relations are deleted in the same transaction as the save that follows.
        // Saves headers, entries and relations, then locks each new header id while its data is
        // synced below. A failure releases the locks and rethrows, so the transaction rolls back.
        PlatUtil.executeWithTXNew((TXHandle tx) -> {
            try {

                batchDeleteOldShareRelation(deleteRelationIdList);
                SaveServiceHelper.save(newShareHeaderList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(newShareEntryList.toArray(new DynamicObject[0]));
                batchUpdateNewShareRelation();
                newShareHeaderList.forEach(head -> {
                    locker.addPreparedLockKey(head.getString("id"), ResManager.loadKDString("共享预入库中，请勿操作。", "SpiltShareOperationTask_11", "fi-bcm-business", new Object[0]));

                });
                locker.batchRequest();
            } catch (Throwable t) {
                locker.batchRelease();
                throw t;
            }
        });
        // The sync runs in its own transaction; the finally releases the locks whether it succeeds
        // or fails.
        try {
            PlatUtil.executeWithTXNew((TXHandle tx) -> {
                AdjustCheckServiceHelper.doSysToMddSameProcess(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId(), newShareHeaderList.stream().map(p -> p.getLong("id")).collect(Collectors.toList()), true);
            });
        } finally {
            locker.batchRelease();
        }

        // Receives every source given to dispose, not only the successful ones, and starts after
        // the locks are released.
        ThreadPoolService.runInThread(() -> {
            //刷新续数全局共享分录的值。
            updateAllShareOrg(adjustDys);
        });

    }

    /**
     * 准备组织权限等校验
     */
    private Map<String, String> prepareOrgCheckMsgMap() {
        // Built on the first call and reused afterwards, so later changes to orgScope are not
        // reflected.
        if (this.orgCheckMsgMap == null) {
            this.orgCheckMsgMap = new HashMap<>(this.orgScope.size());
            // Users whose limited model list contains this model skip the write-permission lookup,
            // leaving writePermSet null.
            boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(_ctx().getModelId());
            List<Long> orgList = this.orgScope.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(_ctx().getModelId(), orgList, _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId());

            // With parameter CM012 off the set is null and the period check is skipped; when on,
            // it holds only organizations whose "entrystatus" period is open.
            Set<String> periodStatusOpenOrgNum = ConfigServiceHelper.<Boolean>getBoolParam(Long.valueOf(_ctx().getModelId()), "CM012") ?   //开启期间状态控制参数
                    PeriodSettingHelper.batchSelectPeriodStatusOpen(Long.valueOf(_ctx().getModelId()),
                            this.orgScope.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()),
                            Long.valueOf(_ctx().getScenarioId()), Long.valueOf(_ctx().getFyId()), Long.valueOf(_ctx().getPeriodId()),
                            "entrystatus") : null;
            Set<Long> writePermSet = modelManage ? null : PermissionServiceImpl.getInstance(_ctx().getModelId())  //非模型管理员走权限判断
                    .matchWritePermMembers(_ctx().getSctx().getDimensionByNumber("Entity").getId(), "bcm_entitymembertree", orgList);
            // Each organization gets at most one message, from the first failing check in this
            // order: archived, submitted flow, closed period, no write permission; e.g. archived
            // and unpermitted yields only the archived message.
            for (IDNumberTreeNode orgNode : this.orgScope) {
                McStatus mcstatus = mcStatusMap.get(orgNode.getId());
                // Organizations without a status record skip the archive and flow checks.
                if (mcstatus != null) {
                    if (mcstatus.getArchive().isArchive()) {
                        orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("组织在智能合并中已归档。", "SpiltShareOperationTask_12", "fi-bcm-business", new Object[]{}), orgNode.getNumber()));
                        continue;
                    } else if (mcstatus.getFlow().isSubmit()) {
                        orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("%s在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。", "SpiltShareOperationTask_13", "fi-bcm-business", new Object[]{}), orgNode.getNumber()));
                        continue;
                    }
                }
                if (periodStatusOpenOrgNum != null && !periodStatusOpenOrgNum.contains(orgNode.getNumber())) {
                    orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。", "SpiltShareOperationTask_14", "fi-bcm-business", new Object[]{}), orgNode.getNumber()));
                    continue;
                }
                if (writePermSet != null && !writePermSet.contains(orgNode.getId())) {
                    orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("当前%s组织无写入权限，无法进行操作。", "SpiltShareOperationTask_15", "fi-bcm-business", new Object[]{}), orgNode.getNumber()));
                }
            }
        }
        // Keyed by organization number, matching how the validator looks up each scope node.
        return this.orgCheckMsgMap;
    }


}
