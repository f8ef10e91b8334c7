/*
 * For each model id returned by queryBcmModel, rewrites check templates' diff mode, diff method
 * and diff mode formula, then adds a diffmethod column to check report layouts that have only one
 * of the two diff columns. upgrade calls updateCheckTmplDiffTypeAndLayout once per model, which
 * runs the template update before the layout insert. Both steps read rows with one query, build
 * parameter arrays, and send them as batch statements of at most 1000 rows.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 校验模板做差类型和布局字段逻辑变化数据升级
 */

public class CheckTmplDiffTypeUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        // Collecting into a Set drops duplicate model ids, so each model is upgraded only once.
        Set<Long> modelSet = queryBcmModel().stream().map(model -> model.p1).collect(Collectors.toSet());
        for (Long modelId : modelSet) {
            updateCheckTmplDiffTypeAndLayout(modelId);
        }
        return success();
    }

    public static void updateCheckTmplDiffTypeAndLayout(Long modelId) {
        updateCheckTmplDiffType(modelId);
        updateCheckTmplLayout(modelId);
    }

    private static void updateCheckTmplDiffType(Long modelId) {
        List<Object[]> tmplParamList = new ArrayList<>(16);
        String updateSql =" update t_bcm_checktmpl set fdiffmode = ? ,fdiffmethod = ? ,fdiffmodeformula = ? where fid = ? ";
        // The DataSet is closed by try-with-resources; updates are sent in batches while reading,
        // and any remainder is sent after the loop.
        try(DataSet ds = DB.queryDataSet("updateCheckTmplDiffType", DBRoute.of("bcm"),
                "select fid,fdiffmode,fdiffmethod,fcheckconfig,fdiffmodeformula "
                        + " from t_bcm_checktmpl "
                        + " where fmodelid  = ? ",new Object[]{modelId})){
            while (ds!= null && ds.hasNext()){
                Row row = ds.next();
                Object[] tmplParam =getCheckTmplParam(row);
                if (tmplParam!= null){
                    tmplParamList.add(tmplParam);
                }
                // The list grows by at most one entry per row, so testing for exactly 1000 keeps
                // every batch at 1000 rows or fewer.
                if (tmplParamList.size() == 1000) {
                    DB.executeBatch(DBRoute.of("bcm"), updateSql, tmplParamList);
                    tmplParamList.clear();
                }
            }
        }
        if (!tmplParamList.isEmpty()){
            DB.executeBatch(DBRoute.of("bcm"), updateSql, tmplParamList);
        }
    }

    /**
     * Returns parameters in the update's order (diffmode, diffmethod, formula, id), or null when
     * the template already has a non-blank diff method, so templates that already have one are
     * left unchanged.
     */
    private static Object[] getCheckTmplParam(Row row) {
        Long id = row.getLong("fid");
        String diffmode = row.getString("fdiffmode");
        String diffmethod = row.getString("fdiffmethod") == null ? "" : row.getString("fdiffmethod");
        String diffmodeformula = row.getString("fdiffmodeformula");
        // A null config becomes a single space so the contains("8") tests below run without a null
        // check and are false.
        String checkconfig = row.getString("fcheckconfig") == null ? " " : row.getString("fcheckconfig");
        if (StringUtils.isEmpty(diffmethod.trim())) {
            if (((DiffModeEnum.BIG.getValue() + "").equals(diffmode))
                    || (DiffModeEnum.SMALL.getValue() + "").equals(diffmode)){
                diffmethod = DiffMethodEnum.DIFFITEM.getValue() + ""; // 差异科目
            }else if ((DiffModeEnum.ABSBIG.getValue() + "").equals(diffmode)
                    || (DiffModeEnum.ABSSMALL.getValue() + "").equals(diffmode)){
                // ABSBIG becomes BIG and ABSSMALL becomes SMALL; the absolute variant is now
                // carried by the method: ORDERLINE when the config contains "8", otherwise
                // MAXLINE.
                diffmode = (DiffModeEnum.ABSBIG.getValue() + "").equals(diffmode) ?
                        (DiffModeEnum.BIG.getValue() + "") : (DiffModeEnum.SMALL.getValue() + "");
                // contains is a substring test on the whole config string, so any "8" anywhere in
                // it counts.
                if (checkconfig.contains("8")){//是否需按照合单规则
                    diffmethod = DiffMethodEnum.ORDERLINE.getValue() + ""; //最大顺位行
                }else{
                    diffmethod = DiffMethodEnum.MAXLINE.getValue() + "";//最大差异行
                }
            } else if ((DiffModeEnum.DEBIT.getValue() + "").equals(diffmode)
                    || (DiffModeEnum.CREDIT.getValue() + "").equals(diffmode)){
                if (checkconfig.contains("8")){//是否需按照合单规则
                    diffmethod = DiffMethodEnum.ORDERLINE.getValue() + "";
                }else{
                    diffmethod = DiffMethodEnum.MAXLINE.getValue() + "";
                }
            } else if ((DiffModeEnum.MAPPINGBIG.getValue() + "").equals(diffmode)){
                diffmode = DiffModeEnum.BIG.getValue() + "";
                diffmethod = DiffMethodEnum.MAXMAPPING.getValue() + ""; //最大映射数
            }else {
                // Any other mode, including a null one, gets method "0" and keeps its mode
                // unchanged.
                diffmethod = "0";
            }
            // 修正公式
            if (StringUtils.isNotEmpty(diffmodeformula)){
                // Each pattern includes the closing quote and parenthesis, so "@1\")" does not
                // also match "@10\")"; for example CVT("diffmodetype@6") becomes @6.3 when the
                // config contains "8", else @6.2.
                diffmodeformula = diffmodeformula.replace("CVT(\"diffmodetype@1\")", "CVT(\"diffmodetype@1.1\")");
                diffmodeformula = diffmodeformula.replace("CVT(\"diffmodetype@2\")", "CVT(\"diffmodetype@2.1\")");
                diffmodeformula = diffmodeformula.replace("CVT(\"diffmodetype@6\")", (checkconfig.contains("8")) ? "CVT(\"diffmodetype@6.3\")" : "CVT(\"diffmodetype@6.2\")" );
                diffmodeformula = diffmodeformula.replace("CVT(\"diffmodetype@7\")", (checkconfig.contains("8")) ? "CVT(\"diffmodetype@7.3\")" : "CVT(\"diffmodetype@7.2\")" );
                diffmodeformula = diffmodeformula.replace("CVT(\"diffmodetype@9\")", (checkconfig.contains("8")) ? "CVT(\"diffmodetype@9.3\")" : "CVT(\"diffmodetype@9.2\")" );
                diffmodeformula = diffmodeformula.replace("CVT(\"diffmodetype@10\")", (checkconfig.contains("8")) ? "CVT(\"diffmodetype@10.3\")" : "CVT(\"diffmodetype@10.2\")" );
                diffmodeformula = diffmodeformula.replace("CVT(\"diffmodetype@11\")", "CVT(\"diffmodetype@1.4\")");

            }else{
                // An empty or null formula is stored as a single space.
                diffmodeformula = " ";
            }
            return new Object[]{diffmode, diffmethod, diffmodeformula, id};
        }
        return null;
    }

    private static void updateCheckTmplLayout(Long modelId) {
        List<Object[]> layoutParamList = new ArrayList<>(16);
        List<Object[]> datas = new ArrayList<>(16);
        String insertSql = "insert into t_bcm_checkrptlotentry(fentryid,fid,fseq,fcolumnnumber,fisshow,fsortorder)  values (?,?,?,?,?,?)";
        try (DataSet ds = DB.queryDataSet("updateCheckTmplLayout", DBRoute.of("bcm"),
                "select fentryid,a.fid fid,fseq,fcolumnnumber,fisshow,fsortorder  "
                        + "  from t_bcm_checkrptlotentry a,t_bcm_checkrptlot b "
                        + "  where a.fid = b.fid  "
                        + " and  fcolumnnumber in ('diffmode','diffmethod')  and  fmodelid  = ? ",
                new Object[]{modelId}
        );
        ) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // Rows are copied into arrays so they can be grouped after the DataSet is closed.
                datas.add(new Object[]{row.getLong("fentryid"), row.getLong("fid"), row.getInteger("fseq"),
                        row.getString("fcolumnnumber"), row.getBoolean("fisshow"), row.getInteger("fsortorder")});
            }
        }
        if (!datas.isEmpty()) {
            // 按fid分组
            Map<Long, List<Object[]>> entryMap=
                    datas.stream().collect(Collectors.groupingBy(e -> LongUtil.toLong(e[1])));
            for (Map.Entry<Long, List<Object[]>> entry : entryMap.entrySet()) {
                Long id = entry.getKey();
                List<Object[]> dataList = entry.getValue();
                // A layout with two entries already has both columns and gets no insert; a layout
                // with one gets a new diffmethod entry.
                if ( dataList.size() == 1){ // 只有差异方式
                    Object[] r = dataList.get(0);
                    // The new entry gets a fresh global id and fseq 0, and copies fisshow and
                    // fsortorder from the existing entry.
                    layoutParamList.add(new Object[]{GlobalIdUtil.genGlobalLongId(),id,0, "diffmethod",
                    r[4],r[5]});
                }
                // Same 1000-row batching as the template update.
                if (layoutParamList.size() == 1000) {
                    DB.executeBatch(DBRoute.of("bcm"), insertSql, layoutParamList);
                    layoutParamList.clear();
                }
            }
            // Inserts the final batch, which has fewer than 1000 rows.
            if (!layoutParamList.isEmpty()){
                DB.executeBatch(DBRoute.of("bcm"), insertSql, layoutParamList);
            }
        }
    }
}
