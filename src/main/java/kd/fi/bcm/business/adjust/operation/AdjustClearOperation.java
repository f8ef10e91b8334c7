/*
 * Deletes a set of adjustment entries with their rows inside one model, scenario, year and period,
 * and also deletes the entries linked to or shared out from them. While entries are processed,
 * dealAdjustDatas fills share2Map and linksourceMap and marks each entry successful; it also
 * writes trace tags from the dimension keys that beforeValidatorData cached in adjustDataTraceInfo
 * before validation. afterExcute then deletes those dependent entries first and merges their
 * failures into the source entries. It keeps only the ids still reported successful, deletes their
 * rows, headers, mapping rows and share relations, and clears permission entities and attachments
 * on a background thread. The isAutoElim flag, which must be set before execution, skips all
 * validators, loads extra fields and also deletes shared-out entries.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 分录删除服务
 */
public class AdjustClearOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {

    private final Long scene;

    private final Long year;

    private final Long period;
    /**
     * 是否属于预置清除
     */
    private boolean isAutoElim = false;

    /**
     * Maps each processed entry id to its linkagelinksource id. It is filled only for SOURCE or
     * SHARE entries, and the value may be 0, which mergeLinkSourceResult skips.
     */
    private final Map<Long, Long> linksourceMap = new HashMap<>();

    /**
     * Maps each SOURCE or SOURCE_LINKAGE entry id to the ids of the entries it shared out. As a
     * set multimap, it stores each repeated share id only once.
     */
    private final HashMultimap<Long, Long> share2Map = HashMultimap.create();

    /**
     * Created on first use by getTraceLog and published once at the end of afterExcute.
     */
    private AdjustDimOperationTraceLogImpl traceLog;

    /**
     * key=分录id,value=分录行id与其维度组合键
     */
    private Map<Long, Map<Long, String>> adjustDataTraceInfo;

    /**
     * Resolves the entry ids by querying the primary keys of bcm_rptadjust that match the filter,
     * then delegates to the list constructor.
     */
    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, QFBuilder filter) {
        this(modelId, scene, year, period, QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", filter.toArray(), null, -1).stream().map(LongUtil::toLong).collect(Collectors.toList()));
    }

    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scene = scene;
        this.year = year;
        this.period = period;
        // Turns on the mutex option of the base operation for this delete.
        this.setOpenMutex(true);
    }

    @Override
    protected void beforeExcute() {

    }

    /**
     * Only in auto-elim mode, adds the header fields and row fields that dealAdjustDatas and
     * packKey read later.
     */
    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        // 若是清除预置分录时，自定义查询参数
        if (isAutoElim) {
            queryParam.setLoadType(1);
            queryParam.addAdjustField("linkagelinksource");
            queryParam.addAdjustField("shareentry.shareadjust");
            queryParam.addAdjustField("status");
            queryParam.addAdjustField("entrysource");
            queryParam.addEntryField("isdefaultcurrency");
            queryParam.addEntryField("summoney");
            queryParam.addEntryField("olaporg");
            queryParam.addEntryField("groupnum");
            queryParam.addEntryField("dseq");

            // Adds the number of each dimension's mapped field, so packKey can read
            // "<field>.number" from every row.
            actx.getSctx().getDimensions().forEach(dim -> queryParam.addEntryField(dim.getFieldmapped() + ".number"));
        }
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // Auto-elim clears run no validators at all, not even the base ones.
        if (isAutoElim) {
            return;
        }

        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                String status = adjust.getString("status");
                // Only entries whose status is SAVE, TEMPSAVE or BACK may be deleted. Any other
                // status adds an error naming that status and the delete operation.
                if (!(RptAdjustStatusEnum.SAVE.status().equals(status) || RptAdjustStatusEnum.TEMPSAVE.status().equals(status) || RptAdjustStatusEnum.BACK.status().equals(status))) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("%1$s状态的分录不支持%2$s操作。", "AdjustClearOperation_1", "fi-bcm-business", new Object[0]), RptAdjustStatusEnum.getStatusEnumBy(status).text(), AdjustOperTypeEnum.DELETEOPERATION.getName()));
                }
            }

            @Override
            protected String getValidatorKey() {
                return "AdjustClearOperation";
            }
        });
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());
    }

    /**
     * Runs before validation, so the cached keys reflect the rows as they were loaded. It builds
     * one task per entry and runs all tasks on the thread pool, waiting for them to finish.
     */
    @Override
    protected void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        super.beforeValidatorData(adjustDys, adjustDatas);
        //缓存校验之前的数据
        adjustDataTraceInfo = new ConcurrentHashMap<>(adjustDys.size());
        List<Callable<String>> tasks = new ArrayList<>();
        adjustDatas.forEach((adjustId, datas) -> {
            // Each inner map is written by a worker thread, so a concurrent map is used. The outer
            // map is filled here on the calling thread before any task starts.
            Map<Long, String> detailLogMap = new ConcurrentHashMap<>(datas.size());
            adjustDataTraceInfo.put(adjustId, detailLogMap);
            tasks.add((Callable<String>) () -> {
                // Maps each row id to its dimension key. packKey calls the synchronized
                // getTraceLog, so parallel tasks share a single trace log.
                datas.forEach(d -> detailLogMap.put(d.getLong("id"), packKey(d)));
                return "";
            });
        });

        if (!tasks.isEmpty()) {
            ThreadPoolService.runInWaiting4Thread(tasks.toArray(new Callable[0]));
        }
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustDatas) {
        long adjId = adjust.getLong("id");
        // 若是源头分录，记录其共享出的分录
        String entrysource = adjust.getString("entrysource");
        // Only source entries (plain or linkage sources) record the entries they shared out. These
        // shared-out entries are deleted later only in auto-elim mode.
        if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrysource) ||
                ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrysource)) {
            for (DynamicObject shareentry : adjust.getDynamicObjectCollection("shareentry")) {
                DynamicObject shareAdjust = shareentry.getDynamicObject("shareadjust");
                if (shareAdjust != null) {
                    share2Map.put(adjId, shareAdjust.getLong("id"));
                }
            }
        }
        // 若是源头或共享分录，记录其联动分录
        if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrysource) ||
                ElimHeaderSourceEnum.SHARE.getValue().equals(entrysource)) {
            linksourceMap.put(adjId, adjust.getLong("linkagelinksource"));
        }
        // 打印日志
        if (adjustDataTraceInfo != null) {
            Map<Long, String> traceLogMap = adjustDataTraceInfo.get(adjId);
            if (traceLogMap != null && !traceLogMap.isEmpty()) {
                // Only default-currency rows get a tag. The label combines the entry number, group
                // number, sequence and cached dimension key, and the amount is supplied lazily.
                adjustDatas.stream()
                        .filter(p -> p.getBoolean("isdefaultcurrency"))
                        .forEach(p -> getTraceLog().
                                addTag(String.format(ResManager.loadKDString("分录编码%1$s分组号%2$s序号%3$s：%4$s", "AdjustClearOperation_2", "fi-bcm-business", new Object[0]), adjust.getString("number"),
                                        p.getString("groupnum"), p.getString("dseq"),
                                        traceLogMap.getOrDefault(p.getLong("id"), "")), () -> p.getBigDecimal("summoney")));
            }
        }

        // Marks the entry successful now. mergeShareRelativeResult or mergeLinkSourceResult may
        // later add an error for it when its dependent entries fail to delete.
        addSuccessOper(adjust.getLong("id"));
    }

    /**
     * Joins the values for the trace log's dimension keys in list order with "|". The Entity key
     * reads olaporg, and every other key reads its mapped field's number. For example, keys
     * [Entity, Account] give "O1|A1".
     */
    private String packKey(DynamicObject entry) {
        return getTraceLog().getDimKeys().stream().map(p -> {
            if ("Entity".equalsIgnoreCase(p)) {
                return entry.getString("olaporg");
            }

            return entry.getString(actx.getSctx().getDimensionByNumber(p).getFieldmapped() + ".number");
        }).collect(Collectors.joining("|"));
    }

    @Override
    protected void afterExcute() {

        OperationResult shareResult = null;
        OperationResult linkResult = null;
        // Takes a snapshot of the entries that passed, before the dependent deletes can turn some
        // of them into failures.
        Set<Long> successIds = getOperationResult().getSuccessPkIds().stream().map(LongUtil::toLong).collect(Collectors.toSet());
        // 若是删除预置的分录
        if (isAutoElim) {
            // 若有共享出的分录，删除共享出的分录
            if (!CollectionUtil.isEmpty(share2Map.keySet())) {
                // Deletes all shared-out entries in one batch, tagged with this operation's sign
                // plus a suffix.
                shareResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOriginalSign() + "_shareResult", getModelId(), scene, year, period, new ArrayList<>(share2Map.values()));
                // 将共享分录的删除结果填入源头分录的错误里面
                mergeShareRelativeResult(shareResult);
                // 移除失败的分录
                successIds.retainAll(getOperationResult().getSuccessPkIds());
            }
        }
        // 需要把联动分录一并删除
        if (!CollectionUtil.isEmpty(linksourceMap.keySet())) {
            // Deletes every recorded linkage target in one batch. Zero values are passed along
            // unfiltered here.
            linkResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(getOriginalSign() + "_linlResult", getModelId(), scene, year, period, new ArrayList<>(linksourceMap.values()));
            mergeLinkSourceResult(linkResult);
            // 移除失败的分录
            successIds.retainAll(getOperationResult().getSuccessPkIds());
        }
        // Auto-elim clears go through doSysToMdd with the final ids. Manual deletes instead update
        // the check template state for those ids.
        if (isAutoElim) {
            AdjustCheckServiceHelper.doSysToMdd(getModelId(), scene, year, period, successIds, false, getRecordLog());
        } else {
            AdjustmentServiceHelper.updateCheckTmplState(getModelId(), new ArrayList<>(successIds), false);
        }

        // The database deletes run only when at least one entry survived. The share-org update
        // runs first, while the deleted ids can still be matched in the share rows.
        if (!successIds.isEmpty()) {
            // 更新关联分录的共享组织
            updateAllShareOrg(successIds);
            // 删除分录数据
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", successIds)});
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", successIds)});
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("elim", "in", successIds)});
        }
        // 日志
        getTraceLog().publish();
        // 操作日志
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), AdjustOperTypeEnum.DELETEOPERATION.getName());

        // Permission entity and attachment cleanup runs on a separate thread after the result is
        // built. Its failures are only logged and never reach the operation result.
        ThreadPoolService.runInThread(() -> {
            String orginSignStr = String.format(ResManager.loadKDString("来源为：%s的分录清除操作", "AdjustClearOperation_3", "fi-bcm-business", new Object[0]), getOriginalSign() == null ? "" : getOriginalSign());
            try {
                // 清除分录的权限实体数据
                PermClassEntityHelper.deleteEntities(new ArrayList<>(successIds), getModelId());
                // 清除附件
                AdjustAttachmentHelper.clearAttachment(successIds);
            } catch (Throwable t) {
                AdjustClearServiceHelper.LOG.error(orginSignStr + "---", t);
            }

        });

    }

    /**
     * 删除被删分录的共享关系，并重新计算关联分录的共享组织
     */
    private void updateAllShareOrg(Set<Long> successIds) {
        // 被删除的分录
        String succIdStr = String.join(",", successIds.stream().map(Object::toString).distinct().toArray(String[]::new));
        // 共享关系
        Set<Long> relationShareIds = new HashSet<>(successIds.size());
        // Collects the entries whose share rows point at any deleted entry. For example, if X
        // shares to A and B and A is deleted, X is collected.
        try (DataSet ds = DB.queryDataSet("updateAllShareOrg", BCMConstant.DBROUTE, String.format("select fid from t_bcm_adjustshareentry where fshareadjustid in (%s)", succIdStr))) {
            ds.forEachRemaining(row -> relationShareIds.add(row.getLong("fid")));
        }
        // Removes every share row that points at a deleted entry before the remaining share
        // organizations are recalculated.
        DB.execute(BCMConstant.DBROUTE, String.format("delete from t_bcm_adjustshareentry where fshareadjustid in (%s)", succIdStr));
        HashMultimap<Long, String> elim2Allshareorg = HashMultimap.create();
        // Reads the share rows left on the collected entries. Rows without a share entry number
        // are skipped, so an entry with no shares left ends up with an empty string.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,shareentry.shareadjust.number,shareentry.shareorg.name", new QFBuilder("id", "in", relationShareIds).toArray(), null)) {
            ds.forEach(r -> {
                if (!StringUtil.isEmptyString(r.getString("shareentry.shareadjust.number"))) {
                    elim2Allshareorg.put(r.getLong("id"), r.getString("shareentry.shareorg.name"));
                }
            });
        }
        String queryHeadSql = "update t_bcm_rptadjust set fallshareorg = ? where fid = ?";
        List<Object[]> obParams = new ArrayList<>(16);

        for (Long relationShareId : relationShareIds) {
            Object[] param = new Object[2];
            // Sets the remaining share organizations as a comma-joined list. In the example above,
            // with A (org O1) deleted and B (org O2) kept, X gets "O2".
            param[0] = String.join(",", elim2Allshareorg.get(relationShareId));
            param[1] = relationShareId;
            obParams.add(param);
        }
        // Writes the updates in batches of 10000 statements.
        AdjustOperationHelper.executeDBBatch(queryHeadSql, obParams, 10000, true);

        // The share rows and header field were changed by direct SQL, so the cached bcm_rptadjust
        // entities are cleared.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
    }

    /**
     * 若共享出的分录删除失败，则需要合并所有记录提示
     */
    private void mergeShareRelativeResult(OperationResult shareResult) {
        if (share2Map.isEmpty()) {
            return;
        }

        // Groups the batch errors by entry id. Errors with no entry id fall under key 0.
        Map<Long, List<OperateErrorInfo>> errorInfoMap = shareResult.getAllErrorInfo().stream().collect(Collectors.groupingBy(p -> LongUtil.toLong(p.getPkValue())));
        StringBuilder errorHandler = new StringBuilder();
        share2Map.asMap().forEach((mainId, shareSet) -> {

            // For each source, checks only the shared entries absent from the batch's success
            // list. It uses their own error messages, or the batch's overall message when none
            // exist.
            shareSet.stream().filter(shareId -> !shareResult.getSuccessPkIds().contains(shareId)).forEach(shareId -> {
                List<OperateErrorInfo> errorInfos = errorInfoMap.get(shareId);
                if (CollectionUtil.isEmpty(errorInfos)) {
                    errorHandler.append(shareResult.getMessage());
                } else {
                    errorInfos.forEach(errorInfo -> errorHandler.append(errorInfo.getMessage()));
                }
            });

            if (errorHandler.length() > 0) {
                // Adds one combined error for the source entry. The buffer is reset afterwards, so
                // messages never carry over to the next source.
                addErrorOper("", mainId, ResManager.loadKDString("共享分录校验异常:", "AdjustClearOperation_4", "fi-bcm-business", new Object[0]).concat(errorHandler.toString()));
            }
            errorHandler.setLength(0);
        });
        // Errors not tied to any entry are reported once each against id 0.
        errorInfoMap.getOrDefault(0L, Collections.emptyList()).forEach(errorInfo ->
                addErrorOper("", 0L, ResManager.loadKDString("共享分录校验异常:", "AdjustClearOperation_4", "fi-bcm-business", new Object[0]).concat(errorInfo.toString())));
    }

    /**
     * 若联动分录删除失败，则将联动分录的错误合并到当前分录
     */
    private void mergeLinkSourceResult(OperationResult linkResult) {
        if (linksourceMap.isEmpty()) {
            return;
        }

        Map<Long, List<OperateErrorInfo>> errorInfoMap = linkResult.getAllErrorInfo().stream().collect(Collectors.groupingBy(p -> LongUtil.toLong(p.getPkValue())));
        StringBuilder errorHandler = new StringBuilder();
        linksourceMap.forEach((mainId, linkId) -> {

            // Skips entries with no linkage target (0) and targets that were deleted successfully.
            if (linkId != 0L && !linkResult.getSuccessPkIds().contains(linkId)) {
                List<OperateErrorInfo> errorInfos = errorInfoMap.get(linkId);
                if (CollectionUtil.isEmpty(errorInfos)) {
                    errorHandler.append(linkResult.getMessage());
                } else {
                    errorInfos.forEach(errorInfo -> errorHandler.append(errorInfo.getMessage()));
                }
            }

            if (errorHandler.length() > 0) {
                addErrorOper("", mainId, ResManager.loadKDString("联动分录校验异常:", "AdjustClearOperation_5", "fi-bcm-business", new Object[0]).concat(errorHandler.toString()));
            }
            errorHandler.setLength(0);
        });
        // Reports errors not tied to any entry against id 0, as mergeShareRelativeResult does.
        errorInfoMap.getOrDefault(0L, Collections.emptyList()).forEach(errorInfo ->
                addErrorOper("", 0L, ResManager.loadKDString("联动分录校验异常:", "AdjustClearOperation_5", "fi-bcm-business", new Object[0]).concat(errorInfo.toString())));
    }


    /**
     * Identifies the log record by model, scenario, year and period.
     */
    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);
        return param;
    }

    /**
     * Synchronized because packKey calls this from pool threads, so only one trace log is ever
     * created.
     */
    public synchronized AdjustDimOperationTraceLogImpl getTraceLog() {
        if (traceLog == null) {
            traceLog = new AdjustDimOperationTraceLogImpl();
            traceLog.setOperTypeEnum(AdjustOperTypeEnum.DELETEOPERATION);
            traceLog.setModelId(getModelId());
            traceLog.setSceneId(scene);
            traceLog.setYearId(year);
            traceLog.setPeriodId(period);
            traceLog.setSpecialSourceKey(getOriginalSign());

            // The key set's iteration order becomes the segment order of every key that packKey
            // builds.
            traceLog.setDimKeys(new ArrayList<>(actx.getSctx().getNumberMap().keySet()));
        }
        return traceLog;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.DELETEOPERATION;
    }

    /**
     * Must be called before execution, because the query, validator and afterExcute steps all read
     * the flag.
     */
    public void setAutoElim(boolean autoElim) {
        isAutoElim = autoElim;
    }


    @Override
    public long getYear() {
        // Unboxes the constructor value, so a null year would throw here.
        return this.year;
    }

    @Override
    public long getPeriod() {
        // Unboxes the constructor value, so a null period would throw here.
        return this.period;
    }
}
