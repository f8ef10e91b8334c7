package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Effective settings of templates, schemes and plans (their entry "effective").
 */
public class ConvertDifferenceHandle {

    /** applytype: the row makes the object stop applying from its year and period on. */
    public static final String APPLY_INVALID = "2";
    /** yearscope: the row holds for its year only (any other code: its year and every later one). */
    public static final String YEARSCOPE_THISYEAR = "1";

    private ConvertDifferenceHandle() {
    }

    /**
     * Whether an object with these effective rows applies in the year and period. No row: it always applies. Else the
     * rows that started at or before the year and period are taken in time order (years in the order of
     * yearIdsList, periods by number) and the last one decides: applytype "1" applies, "2" does not; a row whose
     * yearscope is "1" counts only in its own year. When no row has started the object does not apply.
     *
     * @param effective rows with effectiveyear, effectiveperiod (references), applytype and yearscope
     * @param yearIdsList the model's years in order
     */
    public static boolean isApply(long yearId, long periodId, DynamicObjectCollection effective, List<Long> yearIdsList) {
        if (effective == null || effective.isEmpty()) {
            return true;
        }
        int yearPos = yearIdsList.indexOf(yearId);
        String periodNum = periodNumber(periodId, effective);
        List<DynamicObject> started = new ArrayList<>(effective.size());
        for (DynamicObject row : effective) {
            DynamicObject year = row.getDynamicObject("effectiveyear");
            int rowYearPos = year == null ? -1 : yearIdsList.indexOf(year.getLong("id"));
            if (rowYearPos < 0 || rowYearPos > yearPos) {
                continue;
            }
            if (YEARSCOPE_THISYEAR.equals(row.getString("yearscope")) && rowYearPos != yearPos) {
                continue;
            }
            DynamicObject period = row.getDynamicObject("effectiveperiod");
            String rowPeriodNum = period == null ? "" : period.getString("number");
            if (rowYearPos == yearPos && periodNum != null && rowPeriodNum.compareTo(periodNum) > 0) {
                continue;
            }
            started.add(row);
        }
        if (started.isEmpty()) {
            return false;
        }
        started.sort(Comparator.comparingInt((DynamicObject r) -> yearIdsList.indexOf(r.getDynamicObject("effectiveyear").getLong("id")))
                .thenComparing(r -> r.getDynamicObject("effectiveperiod") == null ? "" : r.getDynamicObject("effectiveperiod").getString("number")));
        return !APPLY_INVALID.equals(started.get(started.size() - 1).getString("applytype"));
    }

    /** The number of the period, read from the rows' own period references (periods share one tree). */
    private static String periodNumber(long periodId, DynamicObjectCollection effective) {
        for (DynamicObject row : effective) {
            DynamicObject period = row.getDynamicObject("effectiveperiod");
            if (period != null && period.getLong("id") == periodId) {
                return period.getString("number");
            }
        }
        DynamicObject[] periods = BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number",
                new QFilter[]{new QFilter("id", "=", periodId)});
        return periods.length == 0 ? null : periods[0].getString("number");
    }
}
