package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The check status of organizations in the merge control.
 */
public class ChkCheckStatusHelper {

    /** Check status: every enabled check formula passed. */
    public static final String STATUS_PASS = "C";
    /** Check status: some enabled check formula failed. */
    public static final String STATUS_UNPASS = "U";

    private ChkCheckStatusHelper() {
    }

    /**
     * After check reports changed (given with their new result), sets the check status of each organization and
     * currency they concern: passed ("C") when every report of an enabled formula of that organization, currency
     * and version passes, the changed ones read as given, else failed ("U"), as the merge control reads it.
     */
    public static void dealChkStsAfterChangeReport(long modelId, long sceneId, long yearId, long periodId, long cslschemeId, DynamicObject[] reports) {
        Map<Long, Integer> changed = new HashMap<>(reports.length);
        Map<String, DynamicObject> orgCurrencies = new HashMap<>(4);
        for (DynamicObject r : reports) {
            changed.put(r.getLong("id"), r.getInt("chkresulttype"));
            orgCurrencies.putIfAbsent(r.getLong("org.id") + "|" + r.getLong("currency.id"), r);
        }
        Set<Long> enabled = QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("status", "=", CHKFormulaStatusEnum.enable.getIndex())}).stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject r : orgCurrencies.values()) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("scenario", "=", sceneId);
            qf.add("year", "=", yearId);
            qf.add("period", "=", periodId);
            qf.add("org", "=", r.getLong("org.id"));
            qf.add("currency", "=", r.getLong("currency.id"));
            DynamicObjectCollection all = QueryServiceHelper.query("bcm_chkreport", "id,chkresulttype,chkformula.id", qf.toArray());
            boolean pass = all.stream().filter(d -> enabled.contains(d.getLong("chkformula.id")))
                    .allMatch(d -> changed.getOrDefault(d.getLong("id"), d.getInt("chkresulttype")) == ChkResultTypeEnum.PASS.getIndex());
            MergeStatusService.getInstance().updateChkStatus(modelId, sceneId, yearId, periodId, r.getString("org.number"),
                    r.getString("currency.number"), pass ? STATUS_PASS : STATUS_UNPASS);
        }
    }
}
