/*
 * Synchronises adjustment entries with the OLAP cube when they are audited or sent back. Public
 * entry points build an AdjustCheckContext from model, scene, year, period and either header ids
 * or detail ids. recomputeForAICombine then runs four steps in one transaction: collect the
 * affected dimension combinations and lock keys, lock those combinations, update header status and
 * delete details, and recompute. The recompute sums audited entries per combination and writes the
 * totals to the cube, writing null for combinations left with no audited data. The context carries
 * the shared state: combination set, lock keys, record log and trace log.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 调整分录审核/打回时的数据同步。
 */
public class AdjustCheckServiceHelper {
	
    /**
     * Its startWatch/infoEnd pair in doSysToMdd(ctx) brackets the timing of one whole recompute
     * run.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustCheckServiceHelper.class);
    /**
     * Dimensions that queryRecomputeData filters by their own fields rather than by a mapped
     * field's number; "olaporg" stands in for the Entity dimension because collectDimenScope
     * records Entity members under that key.
     */
    private static final List<String> DEFAULT_DIMS_SET = Collections.unmodifiableList(Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, "olaporg", PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM));


    /**
     * 审核同步数据
     * 
     * @param model：调整体系
     * @param scene：调整方案
     * @param year：调整年
     * @param period：调整期间
     * @param elimids：分录id
     * @param isAudit：是否审核
     *            isAudit = true 审核， false 打回。
     */

    public static void doSysToMddSameProcess(long model, long scene, long year, long period, Collection<Long> elimids,
                                             boolean isAudit) {
        // The thread-cached node prefix serves as the distributed lock name, so calls sharing a
        // prefix are serialised; with no prefix the sync simply runs unlocked.
        final String processId = (String) ThreadCache.get("cache_node_prefix");
        if (StringUtils.isEmpty(processId)) {
            doSysToMdd(model, scene, year, period, elimids, isAudit, null);
            return;
        }
        try (final DLock dl = DLock.create(processId)) {
            // Waits up to 120 seconds for the lock; if it is not obtained the sync still runs,
            // just without holding the lock.
            if (dl.tryLock(120_000L)) {
                try {
                    doSysToMdd(model, scene, year, period, elimids, isAudit, null);
                } finally {
                    // Released in finally so an exception from the sync cannot leave the named
                    // lock held; the try-with-resources then closes the lock object itself.
                    dl.unlock();
                }
            } else
                doSysToMdd(model, scene, year, period, elimids, isAudit, null);
        }
    }

    public static void doSysToMdd(long model, long scene, long year, long period, Collection<Long> elimids,
                                  boolean isAudit) {
        // Convenience overload that passes no record log, so the context keeps whatever log it
        // creates by default.
        doSysToMdd(model, scene, year, period, elimids, isAudit, null);
    }

    public static void doSysToMddWithTraceLog(String specialKey, Map<String, Set<String>> adjGroupNums, long model, long scene, long year, long period, Collection<Long> elimids,
                                              boolean isAudit) {
        // The data sync runs first, so the trace log below is only published if the sync did not
        // throw.
        doSysToMdd(model, scene, year, period, elimids, isAudit, null);
        // Only an audit with a non-empty number-to-groups map publishes a creation trace;
        // send-back or an empty map records nothing extra.
        if (isAudit && !CollectionUtils.isEmpty(adjGroupNums)) {
            AdjustDimOperationTraceLogImpl traceLog = new AdjustDimOperationTraceLogImpl();
            traceLog.setModelId(model);
            traceLog.setSceneId(scene);
            traceLog.setYearId(year);
            traceLog.setPeriodId(period);
            traceLog.setOperTypeEnum(AdjustOperTypeEnum.CREATEAUTOOPERATION);
            traceLog.setSpecialSourceKey(specialKey);
            // One tag per entry number, with its group numbers joined by commas, e.g. number N1
            // with groups {1,3} gives a single tag listing "1,3"; the value supplier returns null
            // because only the tag text matters.
            adjGroupNums.forEach((num, groups) -> traceLog.addTag(String.format(ResManager.loadKDString("新增调整抵销分录数据：编码[%1$s]-分组号[%2$s]", "AdjustCheckServiceHelper_16", "fi-bcm-business", new Object[0]), num, String.join(",", groups)), () -> null));
            traceLog.publish();
        }
    }


    /**
     * 审核同步数据
     * 
     * @param model：调整体系
     * @param scene：调整方案
     * @param year：调整年
     * @param period：调整期间
     * @param elimids：分录id
     * @param isAudit：是否审核
     *            isAudit = true 审核， false 打回。
     */
    public static void doSysToMdd(long model, long scene, long year, long period, Collection<Long> elimids,
                                  boolean isAudit, AdjRecordLog adjLog) {
        // The context is filled before the empty check, but nothing is synced when no ids are
        // given: the method returns without touching the database or the cube.
        final AdjustCheckContext ctx = new AdjustCheckContext();
        if (adjLog != null) {
            ctx.setAdjRecordLog(adjLog);
        }
        ctx.setModel(Pair.onePair(model, MemberReader.findModelNumberById(model)));
        ctx.setYear(year);
        ctx.setScene(scene);
        ctx.setPeriod(period);
        ctx.setAudit(isAudit);
        if (null == elimids || elimids.isEmpty()) {
            return;
        }
        // Copying into a set drops duplicate ids, so the success count later reflects distinct
        // headers.
        ctx.getPks().addAll(Sets.newHashSet(elimids));
        doSysToMdd(ctx);
    }

    /**
     * Send-back path driven by detail entry ids instead of header ids: audit is forced false, so
     * no header status changes, while the listed detail rows and their link mappings are deleted
     * and the cube recomputed.
     */
    public static void doBackToMddByDetailIds(long model, long scene, long year, long period, Collection<Long> elimDetailids, AdjRecordLog adjLog) {
        final AdjustCheckContext ctx = new AdjustCheckContext();
        if (adjLog != null) {
            ctx.setAdjRecordLog(adjLog);
        }
        ctx.setModel(Pair.onePair(model, MemberReader.findModelNumberById(model)));
        ctx.setYear(year);
        ctx.setScene(scene);
        ctx.setPeriod(period);
        ctx.setAudit(false);
        if (null == elimDetailids || elimDetailids.isEmpty()) {
            return;
        }
        // Only detail ids are filled here, which is what makes collectDimenScope filter by detail
        // id and updateAdjustStatus skip the header update.
        ctx.getDetailPks().addAll(Sets.newHashSet(elimDetailids));
        doSysToMdd(ctx);
    }

    private static void doSysToMdd(AdjustCheckContext ctx) {
        try {
            LOG.startWatch();
            recomputeForAICombine(ctx);
            // The success count is the number of headers when headers were given, otherwise the
            // number of details.
            ctx.getAdjRecordLog().setSuccessConut(ctx.getPks().isEmpty() ? ctx.getDetailPks().size() : ctx.getPks().size());
        } finally {
            LOG.infoEnd(ResManager.loadKDString("重算结束", "AdjustCheckServiceHelper_1", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 回写调整分录的入库组织，并补齐缺失的合并组织id
     */
	public static void updateOlapOrgNumUpStatus(long model, long scene, long year, long period) {
		// Entry id to derived storage organisation number, filled only for rows whose olaporg is
		// still empty.
		Map<Long, String> olapOrgUpMap = new HashMap<Long, String>();
		// Entry id to the header's organisation id, filled only for rows whose merge id is 0, so
		// existing merge ids are never overwritten.
		Map<Long, Long> adjHead2MergeMap = new HashMap<>();
		
		QFBuilder qf = new QFBuilder("model", "=", model);
		qf.add("scenario", "=", scene);
		qf.add("year", "=", year);
		qf.add("period", "=", period);
		// Reads every entry row of the given model, scene, year and period, including the header
		// organisation number used as parent when the process is a related-organisation process.
		DataSet ds = QueryServiceHelper.queryDataSet("updateOlapOrgNumUpStatus", "bcm_rptadjustdata",
				"adjust.entity.id,merge.id,id,process.number as Process,adjust.entity.number as oldmergeNum,merge.number as mergeNum,entity.longnumber,entity.number,olaporg",
				qf.toArray(), null, -1);

		try (DataSet auto = ds) {
			auto.forEachRemaining(entry -> {
				String olaporg = entry.getString("olaporg");
				if(StringUtils.isEmpty(olaporg)){
					// For related-organisation processes the storage organisation is "merge_child"
					// derived from the entry's long number, e.g. header org A with long number
					// R!A!B gives A_B; otherwise it is the entry's own entity number.
					String olapOrg = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process")) ? AdjustCheckServiceHelper.getParentDirectChild(entry.getString("oldmergeNum"), entry.getString("entity.longnumber")) : entry.getString("entity.number");
					// An empty result (parent not found in the long number, or it is the last
					// segment) leaves the row unchanged rather than writing an empty value.
					if(StringUtils.isNotEmpty(olapOrg)) {
						olapOrgUpMap.put(entry.getLong("id"), olapOrg);
					}
				}
				
				long mergeId = entry.getLong("merge.id");
				if(mergeId == 0)
					adjHead2MergeMap.put(entry.getLong("id"), entry.getLong("adjust.entity.id"));
			});
		}
	
		// Both write-backs share one transaction so the organisation and merge id updates commit
		// or roll back together.
		PlatUtil.executeWithTX(tx->{
			updateEntriesOlapOrg(olapOrgUpMap);
			updateEntriesMergeId(adjHead2MergeMap);
		});
		
	}


	/**
	 * 更新调整分录的mergeid
	 * @param adjHead2MergeMap 调整分录id - 合并组织id
	 */
	public static void updateEntriesMergeId(Map<Long, Long> adjHead2MergeMap) {
		// Null or empty input is a no-op; otherwise the map is drained, so callers must not reuse
		// it afterwards.
		if(adjHead2MergeMap == null || adjHead2MergeMap.isEmpty()){
        	return;
        }
		
		String sql = "update t_bcm_rptadjustdata set fmergeid = ? where fid = ?";
		List<Object[]> paramsList = new ArrayList<>();
        adjHead2MergeMap.forEach((id, mergeid)->{
			paramsList.add(new Object[]{mergeid, id});
			// Updates are flushed every 1000 rows to bound batch size, e.g. 2500 entries run as
			// batches of 1000, 1000 and 500.
			if(paramsList.size() == 1000){
	            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
	            paramsList.clear();
	        }
        });
        // Flushes the remainder that did not fill a complete batch of 1000.
        if(!paramsList.isEmpty()){
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
        // The map is cleared after writing, so the caller's map is empty once this returns.
        adjHead2MergeMap.clear();
		
	}


	/**
     * 更新调整分录表的组织
     * @param toUpdateData 调整分录id - 入库组织编码
     */
    public static void updateEntriesOlapOrg(Map<Long, String> toUpdateData) {
        // Null or empty input is a no-op; the map is cleared after writing, so it cannot be reused
        // by the caller.
        if(toUpdateData == null || toUpdateData.isEmpty()){
        	return;
        }
        String sql = "update t_bcm_rptadjustdata set folaporg = ? where fid = ?";
        List<Object[]> paramsList = new ArrayList<>();
        toUpdateData.forEach((id, olaporgNum)->{
        	paramsList.add(new Object[]{olaporgNum, id});
        	// Same 1000-row batching as the merge id update; the last partial batch is written
        	// after the loop.
        	if(paramsList.size() == 1000){
                DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                paramsList.clear();
            }
        });
        if(paramsList.size() > 0){
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
        toUpdateData.clear();
    }
    

    /**
     * Runs the whole audit or send-back sync and returns true, including when a lock conflict is
     * ignored at the caller's request; other failures are rethrown as KDBizException with the
     * success count set to 0.
     */
    public static boolean recomputeForAICombine(AdjustCheckContext ctx) {
        try {
            // The trace log is prepared up front with the scope and operation type so
            // recomputeAuditData only has to add per-cell tags and publish.
            ctx.getAdjRecordLog().setStatus(AdjustOperationStatusEnum.RECOMPUTEDATASTATUS.getStatus());
            ctx.getTraceLog().setModelId((long) ctx.getModel().p1);
            ctx.getTraceLog().setSceneId(ctx.getScene());
            ctx.getTraceLog().setYearId(ctx.getYear());
            ctx.getTraceLog().setPeriodId(ctx.getPeriod());
            ctx.getTraceLog().setDimKeys(Arrays.asList(ctx.getDimKeys()));
            ctx.getTraceLog().setOperTypeEnum(ctx.isAudit() ? AdjustOperTypeEnum.AUDITOPERATION : AdjustOperTypeEnum.BACKOPERATION);
            // 所有的重算和加锁、更新都放在一个事务
            PlatUtil.executeWithTX(tx -> {
                //收集重算比对的维度组合数据
                Map<String, Collection<String>> dimScope = collectDimenScope(ctx);
                // 维度组合加锁
                lockDimCombine(ctx);
                // 更新调整状态 && 物理删除抵销分录明细数据
                updateAdjustStatus(ctx);
                // 重算
                recomputeAuditData(ctx, dimScope, new String[]{RptAdjustStatusEnum.AUDIT.status()});
            });
            // Entity caches for headers and entries are cleared after commit so later reads see
            // the new status and deleted rows.
            ctx.getAdjRecordLog().setSuccessConut(ctx.getPks().isEmpty() ? ctx.getDetailPks().size(): ctx.getPks().size());
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        } catch (KDBizException e) {
            ctx.getAdjRecordLog().setSuccessConut(0);
            // When the caller set both ignoreLock and isLockException in the thread cache, the
            // business exception is swallowed and reported as success.
            if (ThreadCache.get("ignoreLock") != null && ThreadCache.get("isLockException") != null) {
                LOG.info("bizRule data lock ignore");
                return true;
            }
            // Clears the lock-exception flag before rethrowing so it does not leak into later work
            // on the same thread.
            ThreadCache.remove("isLockException");
            throw e;
        } catch (Throwable e) {
            ctx.getAdjRecordLog().setSuccessConut(0);
            LOG.error("recompute error : ", e);
            // Any other failure is wrapped as a business exception carrying only the original
            // message; the full stack trace goes to the log above.
            throw new KDBizException(String.format("recompute error : %s", e.getMessage()));
        } finally {
            // Lock release is in finally so keys acquired in lockDimCombine are freed whether the
            // transaction commits, fails or the exception is ignored.
            unlockDimCombine(ctx);
        }
        return true;
    }

    /**
     * Writes the sum of entries in the target statuses to each collected combination, and null to
     * combinations that no longer have any such entries.
     */
    public static void recomputeAuditData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope, String[] tarStatus) {
        // When combinations are checked but none were collected there is nothing to write, so
        // neither the cube nor the trace log is touched.
        if (!ctx.isNoCheckDimCombineSet() && ctx.getDimCombineSet().isEmpty()) {
            return;
        }
        // 获取全部变更组合
        DataSet reComputeDs = queryRecomputeData(ctx, dimenScope, tarStatus);
        try (DataSet auto = reComputeDs) {
            try {
                String[] dimKeys = ctx.getDimKeys();
                // Cells are keyed by the context's dimension keys in that order, with the money
                // field as the only measure.
                CellSet cellSets = new CellSet(ctx.getDimKeys(), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                cellSets.setFromQuery(false);
                List<String> members = new ArrayList<>();
                reComputeDs.forEachRemaining(entry -> {
                    for (String dimKey : dimKeys) {
                        // The member list follows the dimKeys order, which must match the "@" key
                        // order built in collectDimenScope for the remove below to hit.
                        members.add(entry.getString(dimKey));
                    }
                    //校验维度组合后写数
                    if (ctx.getDimCombineSet().remove(String.join("@", members)) || ctx.isNoCheckDimCombineSet()) {
                        // Balances are fixed to 14 decimals with HALF_DOWN before writing, so the
                        // cube receives a uniform scale.
                        BigDecimal money = entry.getBigDecimal("balance").setScale(14, RoundingMode.HALF_DOWN);
                        if (!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)) {
                            ctx.getTraceLog().addTag(String.join("|", members), () -> money);
                        }
                        cellSets.set(members.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), money);
                    }
                    // The member list is reused across rows and must be cleared after each one, or
                    // keys would grow with every row.
                    members.clear();
                });
                // Leftover combinations, e.g. those whose only entries were just sent back or
                // deleted, are written as null to clear their cube values.
                ctx.getDimCombineSet().forEach(lockKey -> {
                    // Splitting on "@" rebuilds the member array in dimKeys order from the key
                    // created in collectDimenScope.
                    cellSets.set(lockKey.split("@"), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                    if (!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)) {
                        ctx.getTraceLog().addTag(lockKey.replace("@", "|"), () -> null);
                    }
                });
                // 保存数据到 Olap
                SaveCommandInfo info = new SaveCommandInfo();
                info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                info.setDimensions(dimKeys);

                // Entity members must exist before saving, so creation runs before the save
                // command; it only acts for sandbox cubes.
                batchCreateDimensionMembers(ctx, cellSets);

                // Tags the save with the J1 source measure for this model's cube.
                OlapCommandUtil.addSourceMeasure(ctx.getModel().p2, info, OlapSourceEnum.J1);
                if (!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)) {
                    OperationContext context = OperationContext.get();
                    if (context != null) {
                        context.setFormId("bcm_rptadjust_list");
                    }
                    // For non-sandbox cubes the OLAP trace records the list form and whether the
                    // change came from an audit or a send-back.
                    OlapTraceServiceHelper.setTraceOpInfo(ctx.isAudit() ? ResManager.loadKDString("(审核)", "AdjustCheckServiceHelper_13", "fi-bcm-business", new Object[0])
                            : ResManager.loadKDString("(打回)", "AdjustCheckServiceHelper_14", "fi-bcm-business", new Object[0]));
                }
                OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2, true, false);
                ctx.getTraceLog().publish();
            } catch (Throwable t) {
            	String errorMsg = ResManager.loadKDString("分录重算失败，失败原因：", "AdjustCheckServiceHelper_3", "fi-bcm-business",
						new Object[0]);
            	LOG.error(errorMsg, t);
                // The business exception carries the localised prefix plus the full throwable text
                // so the cause reaches the user.
                throw new KDBizException(errorMsg + ThrowableHelper.toString(t));
            }
        }
    }

    private static void batchCreateDimensionMembers(AdjustCheckContext ctx, CellSet cellSets) {
        // Only sandbox cubes reached through GetJLEntryCalculate need this, because there the
        // Entity member is built as merge_entity (see getAdjEntrySelectStr) and may not exist yet.
        if (OlapServiceHelper.isSandBoxCube(ctx.getModel().p2) && GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
            // Maps each dimension key to its position so the Entity member can be read out of a
            // cell's MembersKey.
            Map<String, Integer> dimKey2Index = new HashMap<>(16);
            int i = 0;
            for (String dimKey : ctx.getDimKeys()) {
                dimKey2Index.put(dimKey, i++);
            }
            // A set, so each distinct Entity member is created once however many cells use it.
            Set<String> olapOrgSet = new HashSet<>(30);
            cellSets.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField())
                    .forEachRemaining(vp -> {
                        olapOrgSet.add(((MembersKey) vp.getFirst()).getKey(dimKey2Index.get("Entity")));
                    });
            OlapServiceHelper.batchCreateDimensionMembers(ctx.getModel().p2, "Entity", olapOrgSet.toArray(new String[olapOrgSet.size()]));
        }
    }

    /**
     * 查询去重变更组合的金额(本位币)
     */
    private static DataSet queryRecomputeData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope, String[] tarStatus) {
        // Builds the filter from the scope gathered in collectDimenScope; note that entries are
        // removed from the passed map while default dimensions are consumed.
        QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);

        DEFAULT_DIMS_SET.forEach(dim -> {
            // remove pulls default dimensions out so the generic mapped-field loop below only sees
            // the remaining ones.
            Collection<String> v = dimenScope.remove(dim);
            if (v != null) {
                if ("olaporg".equals(dim)) {
                    // olaporg is a plain number column on the entry, so its numbers are matched
                    // directly.
                    qf.add(dim, "in", v);
                } else {
                    // Other default dimensions are matched by id; transfNum2Ids adds the ids of
                    // shared nodes, so entries pointing at any copy of a member are included.
                    qf.add(dim, "in", transfNum2Ids(ctx.getModel().p2, dim, Sets.newHashSet(v)));
                }
            }
        });
        dimenScope.forEach((k, v) -> qf.add(ctx.getSctx().getDimensionByNumber(k).getFieldmapped() + ".number", "in", v));
        // Only default-currency rows are summed, matching the rows used when collecting
        // combinations.
        qf.add("isdefaultcurrency", "=", "1");

        // A single status uses "=", more than one uses "in".
        if (tarStatus.length == 1) {
            qf.add("adjust.status", "=", tarStatus[0]);
        } else {
            qf.add("adjust.status", "in", tarStatus);
        }
        DataSet rs = QueryServiceHelper.queryDataSet("queryRecomputeData", "bcm_rptadjustdata",
                getAdjEntrySelectStr(ctx.getSctx().getDimensions()), qf.toArray(), null, -1);
        // Grouping by the dimension keys and summing balance yields one row per combination, e.g.
        // two entries of 70 and -20 on the same cell give 50.
        GroupbyDataSet gpRs = rs.groupBy(ctx.getDimKeys());
        gpRs.sum("balance");
        return gpRs.finish();
    }

    /**
     * Selects each dimension member under its dimension number so rows can be keyed by the same
     * dimKeys used for cells.
     */
    private static String getAdjEntrySelectStr(List<Dimension> dims) {
        Set<String> fields = new HashSet<>(dims.size());
        for (Dimension dim : dims) {
            if ("Entity".equals(dim.getNumber())) {
                if (GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
                    // Related-organisation process numbers are quoted for the SQL "in" list below.
                    Set<String> orgRelaPrpSet = OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'" + p + "'").collect(Collectors.toSet());
                    StringJoiner ksqlHelper = new StringJoiner(" ");
                    ksqlHelper.add("case when ");
                    ksqlHelper.add("Process.number in (" + String.join(",", orgRelaPrpSet) + ")");
                    // For related-organisation processes the Entity becomes merge_entity, the same
                    // form getParentDirectChild produces; otherwise it is the entity number.
                    ksqlHelper.add("then CONVERT(VARCHAR(50),concat(merge.number,concat('_', entity.number)))");
                    ksqlHelper.add("else CONVERT(VARCHAR(50),entity.number)");
                    ksqlHelper.add("end as " + dim.getNumber());
                    fields.add(ksqlHelper.toString());
                } else
                    fields.add("olaporg as " + dim.getNumber());
            } else if ("Process".equals(dim.getNumber())) {
                // ERAdj entries are reported as RAdj, so both processes sum into one RAdj cell;
                // collectDimenScope builds its keys the same way.
                fields.add("case when Process.number ='ERAdj' then CONVERT(VARCHAR(50),'RAdj') else CONVERT(VARCHAR(50),Process.number) end as Process");
            } else {
                fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
            }
        }
        fields.add("id");
        // Balance follows the account direction: with debit 100 and credit 30, a debit-direction
        // account gives 70 and any other gives -70.
        fields.add("case when account.drcrdirect ='1' then debit-credit else credit-debit end as balance");
        return String.join(",", fields);
    }

    /**
     * 收集维度组合
     */
    private static Map<String, Collection<String>> collectDimenScope(AdjustCheckContext ctx) {
        // A multimap keyed by dimension number, so each member is recorded once per dimension
        // however many entries share it.
        HashMultimap<String, String> dimScope = HashMultimap.create();
        Map<Long, String> olaporgUpMap = new HashMap<>();
        DataSet ds = null;
        try {
            QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
            // Detail ids take precedence; header ids are used only when no detail ids were given.
            if (!ctx.getDetailPks().isEmpty()) {
                qf.add("id", "in", ctx.getDetailPks());
            } else {
                qf.add("adjust", "in", ctx.getPks());
            }
            qf.add("isdefaultcurrency", "=", "1");
            //打回时只查询已审核的分录
           if(!ctx.isAudit()) {
        	   // On send-back only already audited entries are considered, since only they
        	   // contribute to cube values.
        	   qf.add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
           }
            ds = QueryServiceHelper.queryDataSet("collectDimenScope", "bcm_rptadjustdata",
                    getDimScopeSelectStr(ctx.getSctx().getDimensions()), qf.toArray(), null, -1);
            List<String> members = new ArrayList<>();
            List<String> lockKeyMemList = new ArrayList<>();
            StringBuilder errorCatcher = new StringBuilder();
            ds.forEachRemaining(entry -> {
                // 如果调整组织发生了变化则更新明细分录数据的组织
                String mergeNum = entry.getString("oldmergeNum");
                // Falls back to the entry's own merge organisation when the header has none.
                if(StringUtils.isEmpty(mergeNum)) {
                	mergeNum = entry.getString("mergeNum");
                }
                String olaporg = entry.getString("olaporg");
                boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process"));
                for (String dimNum : ctx.getDimKeys()) {
                    Dimension dimension = ctx.getSctx().getDimensionByNumber(dimNum);
                    String member = entry.getString(dimension.getNumber());
                    if (StringUtils.isEmpty(member)) {
                        errorCatcher.append(dimension.getName()).append(ResManager.loadKDString("维度为空,请检查分录信息。", "AdjustCheckServiceHelper_4", "fi-bcm-business", new Object[0])).append(';');
                    } else {
                    	if("Entity".equals(dimension.getNumber())){
                            // On audit the storage organisation is always re-derived; on send-back
                            // it is only derived when missing, so an existing value is kept.
                            if(ctx.isAudit() ||StringUtils.isEmpty(olaporg)) {
	                    		String olaporgNew = isRelaProcess ? AdjustCheckServiceHelper.getParentDirectChild(mergeNum, entry.getString("entity.longnumber")) : entry.getString("Entity");
	                    		if(StringUtils.isNotEmpty(olaporgNew)) {
	                    			// Only a changed value is queued for write-back, so unchanged
	                    			// rows cause no update.
	                    			if(!olaporgNew.equals(olaporg)) {
	                        			olaporg = olaporgNew;
	                        			olaporgUpMap.put(entry.getLong("id"), olaporg);
	                    			}
	                    		}else {
	                    			// An empty derived organisation records an error instead of
	                    			// using an empty member in the key.
	                    			errorCatcher.append(String.format(ResManager.loadKDString("入库组织编码生成失败,其中明细分录组织为%1$s,合并节点组织为%2$s。", "AdjustCheckServiceHelper_5", "fi-bcm-business", new Object[0]), entry.getString("entity.longnumber"), mergeNum));
	                    		}  
                            }
                           
                    		// The Entity position in the key uses olaporg, which stays empty if
                    		// derivation failed but then the row's error prevents the key from
                    		// being used.
                    		members.add(olaporg);
                            dimScope.put("olaporg", olaporg);
                    	}else if("Process".equals(dimension.getNumber()) && ("RAdj".equals(member) || "ERAdj".equals(member))) {
                    		// Both process numbers enter the scope, so the recompute query reads
                    		// ERAdj and RAdj entries that now share the RAdj cell.
                    		dimScope.put(dimension.getNumber(), "RAdj");
                    		dimScope.put(dimension.getNumber(), "ERAdj");
                    		members.add("RAdj");
                    	}else {
                            dimScope.put(dimension.getNumber(), member);
                            members.add(member);
                    	}
                        // The lock key of a combination is built from the ChangeType, Account and
                        // InternalCompany members only, in dimKeys order.
                        if ("ChangeType".equals(dimension.getNumber()) || "Account".equals(dimension.getNumber()) || "InternalCompany".equals(dimension.getNumber())) {
                            lockKeyMemList.add(member);
                        }
                    }
                }
                // A row with any error contributes neither a combination nor a lock key.
                if (errorCatcher.length() == 0) {
                    ctx.addDimCombine(String.join("@", members));
                    // The lock key is grouped under the merge organisation for
                    // related-organisation processes, otherwise under the entry entity.
                    ctx.addPreparedLockKey((isRelaProcess ? mergeNum : entry.getString("Entity")), String.join("@", lockKeyMemList));
                } else {
                    errorCatcher.insert(0, String.format(ResManager.loadKDString("分录编码为%1$s的分录中分组号为%2$s序号为%3$s的分录", "AdjustCheckServiceHelper_7", "fi-bcm-business", new Object[0]), entry.getString("adjust.number"), entry.getString("groupnum"), entry.getString("dseq")));
                    addLog(errorCatcher.toString());
                    // Errors stop an audit, while a send-back only logs them and skips the row.
                    if (ctx.isAudit()) {
                        throw new KDBizException(errorCatcher.toString());
                    }
                }
                // The shared buffers are reset per row so each row starts with empty members, lock
                // members and errors.
                lockKeyMemList.clear();
                members.clear();
                errorCatcher.setLength(0);
            });
            // Derived storage organisations are written before recompute, inside the caller's
            // transaction, so queries in this transaction see them.
            updateEntriesOlapOrg(olaporgUpMap);
        } catch (Throwable e) {
        	String errorMsg = ResManager.loadKDString("收集维度组合失败：", "AdjustCheckServiceHelper_8", "fi-bcm-business", new Object[0]);
        	LOG.error(errorMsg, e);
            throw e;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // Returns the multimap as a live map view; queryRecomputeData removes entries from it.
        return dimScope.asMap();
    }

    /**
     * Besides member numbers, selects the fields needed for storage organisation derivation and
     * for identifying an entry in error messages.
     */
    private static String getDimScopeSelectStr(List<Dimension> dims) {
        Set<String> fields = new HashSet<>(dims.size());
        for (Dimension dim : dims) {
            fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
        }
        fields.add("id");
        
        fields.add("olaporg");
        fields.add("entity.longnumber");
        fields.add("adjust.entity.number as oldmergeNum");
        fields.add("merge.number as mergeNum");
        fields.add("adjust.number");
        fields.add("groupnum");
        fields.add("dseq");
        return String.join(",", fields);
    }

    /**
     * 更新调整单状态，并删除选中的分录明细
     */
    private static void updateAdjustStatus(AdjustCheckContext ctx) {
        // Header status is only updated when header ids were given; detail-only send-back skips
        // this block.
        if (ctx.getPks().size() > 0) {
            Date now = TimeServiceHelper.now();
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            String status = ctx.isAudit() ? RptAdjustStatusEnum.AUDIT.status() : RptAdjustStatusEnum.BACK.status();
            // Ids are converted to strings and inlined into the "in" list; they come from the Long
            // id set, so each is numeric.
            String[] succids = ctx.getPks().stream().map(Object::toString).distinct().toArray(String[]::new);
            if (ctx.isAudit()) {
                // Audit sets reviewer and review time, clears the send-back fields, and fills
                // submitter and submit time only where still empty.
                String auditSql = "update t_bcm_rptadjust set fstatus = ?, freviewerid = ? ,freviewtime = ?, fcallbackerid = 0,fcallbacktime = null," +
                        "fsubmitterid = (case when fsubmitterid = 0 then ? else fsubmitterid end) , " +
                        "fsubmittime = (case when fsubmittime is null then ? else fsubmittime end) " +
                        "where fid in (%s)";
                Object[] params = new Object[]{status, userId, now, userId, now};
                DB.execute(BCMConstant.DBROUTE, String.format(auditSql, String.join(",", succids)), params);
            } else {//打回时清空审核人及审核时间
                // Send-back records who sent it back and when, and clears reviewer and review
                // time.
                String unAuditSql = " update t_bcm_rptadjust set fstatus = ?, fcallbackerid = ?,fcallbacktime = ?," +
                        "freviewerid = 0,freviewtime = null " +
                        " where fid in (%s)";
                Object[] params = new Object[]{status, userId, now};
                DB.execute(BCMConstant.DBROUTE, String.format(unAuditSql, String.join(",", succids)), params);
            }
        }
        // 删除关联调整 和 调整分录 的映射数据
        if (!ctx.getDetailPks().isEmpty()) {
            BusinessDataWriter.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("elimentry", "in", ctx.getDetailPks())});
            BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata").getDynamicObjectType(), ctx.getDetailPks().toArray());
        }
    }
    
    /**
     * 从childLongNumber中 pNumber 之后的第一个子节点
     * @return 格式为 pNumber + "_" + 该子节点编码
     */
    public static String getParentDirectChild(String pNumber,String childLongNumber) {
    	// Returns null for empty input; otherwise e.g. parent A in R!A!B!C gives A_B, A as the
    	// last segment gives null, and an absent A gives null.
    	if(StringUtils.isEmpty(pNumber) || StringUtils.isEmpty(childLongNumber)) {
    		return null;
    	}
    	// Long numbers use "!" as the level separator; the first segment equal to the parent wins.
    	String[] spr = childLongNumber.split("!");
    	for(int i = 0; i < spr.length;i++) {
    		if(spr[i].equals(pNumber)) {
    			if(i != spr.length - 1) {
    				return pNumber + "_" + spr[i+1];
    			}else {
    				return null;
    			}
    		}
    	}
    	return null;
    }

    /**
     * Converts member numbers to ids; unknown numbers are skipped, and each found member also
     * contributes the ids of its shared nodes, so the list can be longer than the input.
     */
    public static List<Long> transfNum2Ids(String modelNum, String dimNum, Set<String> membNums) {
        List<Long> ids = new ArrayList<>(membNums.size());
        for (String m : membNums) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, m);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
                if (node.getShareNodes() != null) {
                    node.getShareNodes().forEach(s -> ids.add(s.getId()));
                }
            }
        }
        return ids;
    }

    /**
     * Acquires all prepared lock keys at once; must run after collectDimenScope, which prepares
     * the keys.
     */
    private static void lockDimCombine(AdjustCheckContext ctx) {
        // 一体化执行及批量投资执行时不加锁
        if (!(isFromAllInOnExecute() || isFromBatchInvestOnExecute())) {
            //各个向量是否被占用
            Map<String, Boolean> mutexMap = ctx.getLocker().batchRequest();
            // Any key that could not be acquired fails the whole operation after releasing the
            // keys that were obtained.
            if (mutexMap.containsValue(Boolean.FALSE)) {
                Set<String> wrongMutex = mutexMap.entrySet().stream().filter(p -> !p.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
                unlockDimCombine(ctx);
                throw new KDBizException(String.format(ResManager.loadKDString("相关联的[%s]维度组合分录正在打回或审核中，请稍后操作。", "AdjustCheckServiceHelper_9", "fi-bcm-business", new Object[0]), wrongMutex));
            }
        }
    }

    private static void unlockDimCombine(AdjustCheckContext ctx) {
        // Mirrors lockDimCombine: release is skipped under the same thread flags under which
        // locking was skipped.
        if (!(isFromAllInOnExecute() || isFromBatchInvestOnExecute())) {
        	ctx.getLocker().batchRelease();
        }
    }

    /**
     * True when the current thread carries the all-in-one execution flag in the thread cache.
     */
    public static boolean isFromAllInOnExecute() {
        return ThreadCache.exists("all_in_one_thread");
    }

    /**
     * True when the current thread carries the batch investment execution flag in the thread
     * cache.
     */
    public static boolean isFromBatchInvestOnExecute() {
        return ThreadCache.exists("all_in_one_thread_invest");
    }

    /**
     * Row errors go to the debug level of the shared watch logger.
     */
    private static void addLog(String msg) {
        WatchLoggerUtil.debug(LOG, msg);
    }
}
