package kd.fi.bcm.business.period;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Period status of organizations (model parameter CM012): for a scenario, year and period each
 * organization ({@code bcm_periodsetting}, by org number) has its data period ({@code datastatus})
 * and its adjustment-entry period ({@code entrystatus}) open or closed. An organization with no row
 * for the period has the initial status that CM012 sets for new periods.
 */
public class PeriodSettingHelper {

    public static final String ENTITY = "bcm_periodsetting";

    public static final String DATA_STATUS = "datastatus";

    public static final String ENTRY_STATUS = "entrystatus";

    private PeriodSettingHelper() {
    }

    /**
     * Whether the status ({@code datastatus} or {@code entrystatus}) of the organization is open in
     * the period.
     */
    public static boolean checkPeriodStatus(long modelId, String orgNum, long scenarioId, long yearId, long periodId,
            String statusField) {
        Set<String> orgNums = new HashSet<>(1);
        orgNums.add(orgNum);
        return batchSelectPeriodStatusOpen(modelId, orgNums, scenarioId, yearId, periodId, statusField)
                .contains(orgNum);
    }

    /**
     * The numbers, among the given ones, of the organizations whose status ({@code datastatus} or
     * {@code entrystatus}) is open in the period.
     */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, Collection<String> orgNums, long scenarioId,
            long yearId, long periodId, String statusField) {
        Set<String> open = new HashSet<>(16);
        if (orgNums == null || orgNums.isEmpty()) {
            return open;
        }
        Map<String, DynamicObject> rows = queryStatus(modelId, orgNums, scenarioId, yearId, periodId);
        boolean initOpen = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        for (String orgNum : orgNums) {
            DynamicObject row = rows.get(orgNum);
            if (row == null ? initOpen : row.getBoolean(statusField)) {
                open.add(orgNum);
            }
        }
        return open;
    }

    /**
     * The data period status (p1) and the adjustment-entry period status (p2) of the organization,
     * true when open.
     */
    public static Pair<Boolean, Boolean> batchSelectPeriodStatusOpenbyUntreated(long modelId, String orgNum,
            long scenarioId, long yearId, long periodId) {
        Set<String> orgNums = new HashSet<>(1);
        orgNums.add(orgNum);
        DynamicObject row = queryStatus(modelId, orgNums, scenarioId, yearId, periodId).get(orgNum);
        if (row == null) {
            boolean initOpen = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
            return Pair.onePair(initOpen, initOpen);
        }
        return Pair.onePair(row.getBoolean(DATA_STATUS), row.getBoolean(ENTRY_STATUS));
    }

    private static Map<String, DynamicObject> queryStatus(long modelId, Collection<String> orgNums, long scenarioId,
            long yearId, long periodId) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("entity.number", "in", orgNums);
        Map<String, DynamicObject> rows = new HashMap<>(orgNums.size());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entity.number," + DATA_STATUS + "," + ENTRY_STATUS,
                qf.toArray())) {
            rows.put(row.getString("entity.number"), row);
        }
        return rows;
    }
}
