/*
 * Moves one model's check-formula settings from the old CS business-process member to the Rpt
 * member and repoints status rows from old process ids to EIRpt. readyUpgradeData fills setDys and
 * updateSql, and saveData writes them, so saveData must run after it; either part left unset is
 * skipped. Formula texts have "BP.CS" replaced by "BP.RPT", and the readable texts get two label
 * replacements, the second working on the result of the first.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class CHKUpgradeService extends AbstractUpgradeService{

    /**
     * Stays null until readyUpgradeData runs; saveData then skips the save.
     */
    DynamicObject[] setDys;

    public CHKUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    @Override
    protected void saveData() {
        if(setDys != null){
            SaveServiceHelper.save(setDys);
        }
        if(StringUtils.isNotEmpty(updateSql)){
            DB.execute(DBRoute.of("bcm"),updateSql);
        }
    }

    /**
     * Empty means there are no old process ids to move, and saveData runs no SQL.
     */
    String updateSql = "";

    @Override
    protected void readyUpgradeData() {
        // Loads the CS, Rpt, IRpt and EIRpt process members of this model, leaving out
        // shared-storage ones.
        QFilter bpFilter = new QFilter("number", "in", Lists.newArrayList("CS","Rpt","IRpt","EIRpt"));
        QFilter typeFilter = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObject[] bps = BusinessDataServiceHelper.load("bcm_processmembertree", "id,dimension.id,number", new QFilter[]{new QFilter("model","=",context.getModelId()),bpFilter,typeFilter});

        // 组装旧编码和编码对应的成员
        Map<String, DynamicObject> num2bp = new HashMap<>(2);
        // Ends up holding the dimension id of the last member read; it stays 0 when none load.
        long dim_bpid = 0;
        for (DynamicObject bp : bps) {
            dim_bpid = bp.getLong("dimension.id");
            num2bp.put(bp.getString("number"),bp);
        }

        DynamicObject[] sets = BusinessDataServiceHelper.load("bcm_chkformulasetting", "leftformula,lformulatemp,rightformula,rformulatemp,vformula,chineseformula,fixdimtxt,memberrange.dimension,memberrange.memberid", new QFilter[]{new QFilter("model","=",context.getModelId())});

        // 以往叫 合并报表 的改成了报表调整后， 个别报表改叫报表。
        String bcmStr = ResManager.loadKDString("合并报表", "CHKUpgradeService_0", "fi-bcm-business", new Object[0]);
        String reportAfterStr = ResManager.loadKDString("报表调整后", "CHKUpgradeService_1", "fi-bcm-business", new Object[0]);
        String rptStr = ResManager.loadKDString("个别报表", "CHKUpgradeService_2", "fi-bcm-business", new Object[0]);
        String reportStr = ResManager.loadKDString("报表", "CHKUpgradeService_3", "fi-bcm-business", new Object[0]);

        // 公式中的旧编码替换并且值设置成新编码的对应的成员
        for(DynamicObject set : sets){
            // replaceAll treats the first argument as a regular expression.
            set.set("leftformula", set.getString("leftformula").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
            set.set("lformulatemp", set.getString("lformulatemp").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
            set.set("rightformula", set.getString("rightformula").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
            set.set("rformulatemp", set.getString("rformulatemp").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
            set.set("vformula", set.getString("vformula").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
            set.set("chineseformula", set.getString("chineseformula").replaceAll(bcmStr, reportAfterStr));
            set.set("chineseformula", set.getString("chineseformula").replaceAll(rptStr, reportStr));
            set.set("fixdimtxt", set.getString("fixdimtxt").replaceAll(bcmStr, reportAfterStr));
            set.set("fixdimtxt", set.getString("fixdimtxt").replaceAll(rptStr, reportStr));

            // Entries in the process dimension that point at the deleted CS id are repointed to
            // the Rpt member.
            for(DynamicObject d : set.getDynamicObjectCollection("memberrange")){
                Long bp_cs_id = context.getDel_bps().get("CS");
                if(d.getLong("dimension.id") == dim_bpid && bp_cs_id != null && d.getLong("memberid") == bp_cs_id){
                    // The Rpt member's id is assigned. The field stays unchanged
                    // when the CS id was not recorded as deleted.
                    d.set("memberid", num2bp.get("Rpt").getLong("id"));
                }
            }
        }

        Long bp_cs_id = context.getDel_bps().get("CS");
        DynamicObject bp_irpt = num2bp.get("IRpt");
        // Uses the IRpt member still present, otherwise the IRpt id recorded as deleted.
        Long bp_irpt_id = bp_irpt != null ? Long.valueOf(bp_irpt.getLong("id")) : context.getDel_bps().get("IRpt");
        DynamicObject eirptDy = num2bp.get("EIRpt");
        long eirptId = eirptDy.getLong("id");

        // For example, CS 101, IRpt 205 and EIRpt 300 give "update t_bcm_status set fprocess = 300
        // where fprocess in (101,205);".
        StringBuilder updateSqlBuilder = new StringBuilder("update t_bcm_status set fprocess = ");
        updateSqlBuilder.append(eirptId).append(" where fprocess in (");

        StringBuilder whereSql = new StringBuilder();
        // The old process ids moved: CS if it was deleted, and IRpt when its id is positive. The
        // trailing comma is cut off below.
        if(bp_cs_id != null){
            whereSql.append(bp_cs_id).append(",");
        }
        // IRpt is only moved when its id is positive.
        if(bp_irpt_id != null && bp_irpt_id > 0l){
            whereSql.append(bp_irpt_id).append(",");
        }

        // All loaded settings are saved, whether or not their text changed.
        setDys = sets;
        if(whereSql.length() > 0){
            updateSql = updateSqlBuilder.append(whereSql.substring(0,whereSql.length()-1)).append(");").toString();
        }
    }
}
