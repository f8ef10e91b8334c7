/*
 * Rebuilds the table t_bcm_adbelongorglist from scratch for adjustment headers whose year number
 * sorts at or above 'FY2024'. Inside one PlatUtil.executeWithTXNew callback, it empties the table
 * and reads the headers. A header linked to a process gets one row holding its own belong-org.
 * Every other header id is set aside; its distinct detail orgs are then read in chunks, each
 * becomes a list row, and the header's fbelongorg and fentity are overwritten with one of those
 * orgs. Both phases add their insert parameter rows to the same list, obParams.
 */
package kd.fi.bcm.business.upgrade.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

/**
 * @implNote 重建调整单归属组织列表（仅FY2024及以后的调整单）：
 * <p> 1、关联流程的单据，取单据头所属组织</p>
 * <p> 2、其余单据，取明细行组织，并以首个明细组织更新单据头的所属组织与组织</p>
 */
public class AdjustBelongOrgUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        // Each parameter row is (adjustment id, fresh global id for the entry, org id), and the
        // same statement serves both phases.
        String insertSql = "INSERT INTO t_bcm_adbelongorglist(FID,FENTRYID,FBELONGORGID) VALUES (?,?,?); ";
        List<Long> singleParams = new ArrayList<>(16);
        List<Object[]> obParams = new ArrayList<>(16);
        PlatUtil.executeWithTXNew(tx -> {
            // 删除所有数据
            DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_adbelongorglist");
            // The year filter compares strings, so 'FY2025' passes and 'FY2023' does not.
            String queryHeadSql = "select adjust.fid id,adjust.fprocess process,adjust.fbelongorg belongorg " +
                    "from t_bcm_rptadjust adjust " +
                    "JOIN T_BCM_StructOfFY fy ON fy.FId = adjust.fyearid " +
                    "where fy.fnumber >= 'FY2024'";
            try (DataSet ds = DB.queryDataSet("queryHeadSql", BCMConstant.DBROUTE, queryHeadSql)) {
                ds.forEach(r -> {
                    // Headers on a process keep their own fbelongorg, while all others go to
                    // singleParams for the detail-row phase.
                    if (OrgRelaProcessMembPool.isRelaProcess(r.getString("process"))) {
                        obParams.add(new Object[]{
                                r.getLong("id"),
                                GlobalIdUtil.genGlobalLongId(),
                                r.getLong("belongorg")
                        });
                        AdjustOperationHelper.executeDBBatch(insertSql, obParams, 50000, false);
                    } else {
                        singleParams.add(r.getLong("id"));
                    }
                });
            }
            // The per-row calls pass false and this closing call passes true, covering the
            // process-linked rows gathered before the detail phase starts adding to the same list.
            AdjustOperationHelper.executeDBBatch(insertSql, obParams, 50000, true);
            // Maps each adjustment id to the org chosen for its header. It is cleared at the end
            // of every chunk, so it holds only the current chunk's ids.
            Map<Long, Long> pk2MainOrgMap = new HashMap<>(singleParams.size());
            BatchProcessHelper.batchConsume(singleParams, 50000, ls -> {
                // Ids are joined as literals into the IN list. A header with no detail rows
                // returns nothing here, so it gets no list row and its header is not updated.
                String queryEntrySql = String.format("select distinct fadjustid,forgid from t_bcm_rptadjustdata where fadjustid in (%s)", String.join(",", ls.stream().map(Object::toString).distinct().toArray(String[]::new)));
                try (DataSet ds = DB.queryDataSet("queryEntrySql", BCMConstant.DBROUTE, queryEntrySql);) {
                    ds.forEach(r -> {
                        long adjustId = r.getLong("fadjustid");
                        long orgId = r.getLong("forgid");
                        obParams.add(new Object[]{
                                adjustId,
                                GlobalIdUtil.genGlobalLongId(),
                                orgId
                        });
                        AdjustOperationHelper.executeDBBatch(insertSql, obParams, 50000, false);
                        // computeIfAbsent keeps the org from the first row returned for an
                        // adjustment, and the query has no ORDER BY. For example, rows (10,A) then
                        // (10,B) map 10 to A.
                        pk2MainOrgMap.computeIfAbsent(r.getLong("fadjustid"), aLong -> orgId);
                    });
                }
                AdjustOperationHelper.executeDBBatch(insertSql, obParams, 50000, true);
                // 更新head表
                String updateHeadSql = "UPDATE t_bcm_rptadjust SET fbelongorg = ?,fentity = ? WHERE FID = ?; ";
                List<Object[]> updateParams = new ArrayList<>(16);
                pk2MainOrgMap.forEach((adjustId, orgId) -> {
                    updateParams.add(new Object[]{
                            orgId,
                            orgId,
                            adjustId
                    });
                    AdjustOperationHelper.executeDBBatch(updateHeadSql, updateParams, 50000, false);
                });
                AdjustOperationHelper.executeDBBatch(updateHeadSql, updateParams, 50000, true);
                pk2MainOrgMap.clear();
            });
        });
        return success();
    }
}
