/*
 * Clears adjustment entries for one model, scenario, year and period. The two batch methods hand
 * whole entries to AdjustClearOperation with auto-elimination switched on.
 * batchDeleteAutoAdjustGroup works at group level inside one transaction. It widens the
 * id-to-group map to linkage sources and reads every detail row of those headers. Audited matching
 * rows are sent back through AdjustCheckServiceHelper, and unaudited matching rows are deleted
 * together with their link mappings. Headers with no rows left are deleted. The kept headers then
 * get their modifier, submitter and reviewer fields refreshed by direct SQL, and each cleared row
 * is recorded in the trace log.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustClearServiceHelper {
    public static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustClearServiceHelper.class);

    public static OperationResult batchDeleteAdjust(String orginSign,
    		long modelId, long scene, long year, long period, List<Long> pkIds) {
    	// The result is whatever the operation collected while running; nothing here inspects it.
    	AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, pkIds);
    	clearOperation.setAutoElim(true);
        clearOperation.setOriginalSign(orginSign);
    	clearOperation.excute();
    	return clearOperation.getOperationResult();
    }

    public static OperationResult batchDeleteAutoAdjust(String orginSign,
                                                    long modelId, long scene, long year, long period, List<Long> pkIds) {
        AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, pkIds);
        clearOperation.setAutoElim(true);
        clearOperation.setOriginalSign(orginSign);
        clearOperation.excute();

        return clearOperation.getOperationResult();
    }

    public static void batchDeleteAutoAdjustGroup(String orginSign,
                                              long modelId, long scene, long year, long period, HashMultimap<Long, String> idGroup) {
        // Every query, delete, send-back and update below runs in this single transaction.
        PlatUtil.executeWithTX(tx -> {
            AdjustCheckContext ctx = new AdjustCheckContext(modelId, scene, year, period);

            // The trace log needs the dimension keys to describe the combinations, the delete
            // operation type, and a source text built from orginSign.
            ctx.getTraceLog().setDimKeys(Arrays.asList(ctx.getDimKeys()));
            ctx.getTraceLog().setOperTypeEnum(AdjustOperTypeEnum.DELETEOPERATION);
            ctx.getTraceLog().setSpecialSourceKey(String.format(ResManager.loadKDString("%s的分录清除操作","AdjustClearServiceHelper_1","fi-bcm-business",new Object[0]),orginSign));

            DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,linkagelinksource",
                    new QFBuilder("id", "in", idGroup.keySet()).toArray(), null);
            try {
                // A header with a nonzero linkagelinksource passes its group numbers on to that
                // source header, so the source's rows in the same groups are cleared too. For
                // example, id 10 with groups {g1} and source 20 adds 20→g1. The widened key set is
                // then used for the detail query.
                ds.forEachRemaining(row -> {
                    if(row.getLong("linkagelinksource")!=null && row.getLong("linkagelinksource")!=0L) {
                        idGroup.putAll(row.getLong("linkagelinksource"), idGroup.get(row.getLong("id")));
                    }
                });
            } finally {
                if(ds != null){
                    ds.close();
                }
            }

            Set<Long> toBackDetailSet = new HashSet<>(16);
            Set<Long> toDelDetailSet = new HashSet<>(16);
            Set<Long> toKeepAdjustHeadSet = new HashSet<>(16);
            DataSet detailDs = QueryServiceHelper.queryDataSet("", "bcm_rptadjustdata", getEntryFieldStr(ctx.getSctx()),
                    new QFBuilder("adjust", "in", idGroup.keySet()).toArray(), null);
            try {
                // A row whose group number is among its header's groups is cleared: rows of
                // audited headers go to the send-back set and the rest go to the delete set. A row
                // outside those groups marks its header as one to keep.
                detailDs.forEachRemaining(row -> {
                    Set<String> grpSet = idGroup.get(row.getLong("adjust.id"));
                    if(grpSet.contains(row.getString("groupnum"))){
                        if(RptAdjustStatusEnum.AUDIT.status().equals(row.getString("adjust.status"))){
                            toBackDetailSet.add(row.getLong("id"));
                        } else {
                            toDelDetailSet.add(row.getLong("id"));
                        }
                        packAuditLogStr(ctx, row);
                    } else {
                        toKeepAdjustHeadSet.add(row.getLong("adjust.id"));
                    }
                });
            } finally {
                if(detailDs != null){
                    detailDs.close();
                }
            }

            //回退集合不为空，则需要回退操作
            if(!toBackDetailSet.isEmpty()){
                // Rows of audited headers are not deleted here; they are handed to
                // doBackToMddByDetailIds with the period ids.
                AdjustCheckServiceHelper.doBackToMddByDetailIds(modelId, scene, year, period, toBackDetailSet, null);
            }

            //删除集合不为空，则需要删除分录相关信息
            if(!toDelDetailSet.isEmpty()){
                // Link mappings that point at the rows are removed before the rows themselves.
                BusinessDataWriter.delete("bcm_linkadjust_mapping",
                        new QFilter[]{new QFilter("elimentry", "in", toDelDetailSet)});
                BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata").getDynamicObjectType(),
                        toDelDetailSet.toArray());
            }

            // A header is deleted only when none of its rows fell outside the cleared groups. A
            // header with no detail rows is never added to the keep set, so it is deleted as well.
            Set<Long> needDeleteAdjustIds = idGroup.keySet().stream().filter(id -> !toKeepAdjustHeadSet.contains(id)).collect(Collectors.toSet());
            if(!needDeleteAdjustIds.isEmpty()){
                BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectType(),
                        needDeleteAdjustIds.toArray());
            }

            // Only headers that still have rows are refreshed; an empty set returns at once.
            updateAdjustTimeMsg(toKeepAdjustHeadSet);

            // The trace log is not published when the call comes from CheckService.doSave; a null
            // sign publishes it.
            if(!"CheckService.doSave".equals(orginSign)) {
                // Published only at the end, after all deletes, so the log covers every row
                // cleared in this call.
                ctx.getTraceLog().publish();
            }
        });
    }

    /**
     * 将被清除分录的维度组合与金额记入追踪日志
     */
    private static void packAuditLogStr(AdjustCheckContext ctx, Row row) {
        // Dimension values are joined in scheme order with "|", for example "E1|A1|P1". Each row
        // adds one tag with its entry number, group number, sequence and combination, and its
        // summoney is supplied lazily as the amount.
        StringJoiner sb = new StringJoiner("|");
        for(Dimension dim : ctx.getSctx().getDimensions()){
            sb.add(row.getString(dim.getNumber()));
        }
        ctx.getTraceLog().addTag(String.format(ResManager.loadKDString("分录编码%1$s分组号%2$s序号%3$s：%4$s","AdjustClearServiceHelper_2","fi-bcm-business",new Object[0]),
                row.getString("adjust.number"), row.getString("groupnum"),row.getString("dseq"), sb),
                ()-> row.getBigDecimal("summoney"));
    }

    /**
     * Builds one UPDATE for all given header ids, de-duplicated as strings. It sets fspreadjson
     * and fdata to a single space and stamps the current user and time as modifier. Submitter
     * fields change only when fstatus is '3' or '4', and reviewer fields only when it is '3';
     * other rows keep their old values. The time is written as a JDBC {ts'...'} literal. The
     * entity cache is cleared afterwards so later loads of bcm_rptadjust see the new values.
     */
    public static void updateAdjustTimeMsg(Set<Long> keySet) {
        if (CollectionUtil.isEmpty(keySet)) {
            return;
        }
        String[] succids = keySet.stream().map(Object::toString).distinct().toArray(String[]::new);
        SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        String nowtime = String.format("{ts'%s'}", df.format(TimeServiceHelper.now()));
        StringJoiner sqlHelper = new StringJoiner(" ");
        sqlHelper.add("update t_bcm_rptadjust set fspreadjson = ' ' , fdata = ' '");
        sqlHelper.add(",fmodifierid = " + RequestContext.get().getCurrUserId());
        sqlHelper.add(",fmodifytime = " + nowtime);
        sqlHelper.add(String.format(",fsubmitterid = (case when fstatus in ('3','4') then %s else fsubmitterid end)", RequestContext.get().getUserId()));
        sqlHelper.add(String.format(",fsubmittime = (case when fstatus in ('3','4') then %s else fsubmittime end)", nowtime));
        sqlHelper.add(String.format(",freviewerid = (case when fstatus = '3' then %s else freviewerid end)", RequestContext.get().getUserId()));
        sqlHelper.add(String.format(",freviewtime = (case when fstatus = '3' then %s else freviewtime end)", nowtime));
        sqlHelper.add(String.format("where fid in (%s) ", String.join(",", succids)));
        DB.execute(BCMConstant.DBROUTE, sqlHelper.toString());
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
    }

    /**
     * Every dimension is aliased to its own number so packAuditLogStr can read each value by
     * dimension number. Entity reads olaporg, and the others read the number of their mapped
     * field; a set collapses any duplicate field.
     */
    private static String getEntryFieldStr(SchemeContext sctx) {
        Set<String> fields = new HashSet<>(20);
        for(Dimension dim : sctx.getDimensions()) {
            if ("Entity".equals(dim.getNumber())){
                fields.add("olaporg as Entity");
            }else{
                fields.add(String.format("%s.number as %s",dim.getFieldmapped(), dim.getNumber()));
            }
        }
        fields.add("dseq");
        fields.add("groupnum");
        fields.add("summoney");
        fields.add("id");
        fields.add("adjust.id");
        fields.add("adjust.status");
        fields.add("adjust.number");

        return String.join(",", fields);
    }
}
