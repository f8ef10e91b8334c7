package kd.fi.bcm.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * Period and fiscal-year arithmetic over a model's Year and Period members.
 * <p>
 * Year members are numbered by their year ("FY2024"); a fiscal year starts on the 1st of the
 * model's begin month ({@code beginperiod}), so with begin month 4 FY2024 runs from 2024-04-01 to
 * 2025-03-31. Period members carry their start ({@code effmonth}/{@code effday}) and end
 * ({@code expmonth}/{@code expday}) in the fiscal year; an adjustment period ({@code isadjust},
 * e.g. M_M13) has the dates of its related period ({@code relatednumber}) and applies to the years
 * listed in {@code useyear} (all years when empty).
 * <p>
 * Periods of one granularity form a sequence by the number at the end of their numbers: M_M01,
 * M_M02 ... M_M12 (months), M_Q1 ... M_Q4 (quarters), M_HF1, M_HF2 (half years). The period before
 * the first of a sequence is the last of the previous year.
 */
public class PeriodUtils {

    private static final Pattern SEQUENCE = Pattern.compile("^(.*[A-Za-z_])(\\d+)$");

    private static final Pattern STANDARD = Pattern.compile("^[A-Za-z]+_([A-Za-z]+)(\\d+)$");

    private static final Pattern YEAR = Pattern.compile("^(\\D*)(\\d+)$");

    private PeriodUtils() {
    }

    // ---------------------------------------------------------------- dates

    /** The first and the last day of the period in the fiscal year, by ids. */
    public static Date[] calcStartAndEndDate(long modelId, long yearId, long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, periodId);
        return calcStartAndEndDate(modelId, modelNum, year, period);
    }

    /** The first and the last day of the period in the fiscal year, by year and period numbers. */
    public static Date[] calcStartAndEndDate(long modelId, String yearNum, String periodNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode year = MemberReader.findFyMemberByNum(modelNum, yearNum);
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
        return calcStartAndEndDate(modelId, modelNum, year, period);
    }

    private static Date[] calcStartAndEndDate(long modelId, String modelNum, IDNumberTreeNode year, IDNumberTreeNode period) {
        if (notFound(year)) {
            throw new KDBizException(ResManager.loadKDString("财年成员不存在。", "PeriodUtils_0", "fi-bcm-business", new Object[0]));
        }
        if (notFound(period)) {
            throw new KDBizException(ResManager.loadKDString("期间成员不存在。", "PeriodUtils_1", "fi-bcm-business", new Object[0]));
        }
        int fiscalYear = yearOf(year.getNumber());
        if (isAdjust(period)) {
            String related = str(period.getProperty("relatednumber"));
            IDNumberTreeNode relatedNode = related.isEmpty() ? null : MemberReader.findPeriodMemberByNum(modelNum, related);
            if (!notFound(relatedNode)) {
                period = relatedNode;
            }
        }
        int beginMonth = getBeginPeriod(modelId);
        int effMonth = intOf(period.getProperty("effmonth"));
        int effDay = intOf(period.getProperty("effday"));
        int expMonth = intOf(period.getProperty("expmonth"));
        int expDay = intOf(period.getProperty("expday"));
        if (effMonth < 1 || effMonth > 12 || expMonth < 1 || expMonth > 12) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间%s未设置起止月份。", "PeriodUtils_2", "fi-bcm-business", new Object[0]), period.getNumber()));
        }
        Date start = dayOf(effMonth < beginMonth ? fiscalYear + 1 : fiscalYear, effMonth, Math.max(effDay, 1));
        Date end = dayOf(expMonth < beginMonth ? fiscalYear + 1 : fiscalYear, expMonth, expDay < 1 ? 31 : expDay);
        return new Date[]{start, end};
    }

    /** The date as "yyyy-MM-dd". */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The day {@code day} of 0-based month {@code month} of {@code year}, at 00:00. */
    public static Date getDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    /** The day of the 1-based month; a day past the month's end gives its last day (Feb 29 in leap years from 28 or more). */
    private static Date dayOf(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (month == 2 && day >= 28) {
            day = last;
        }
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, last));
        return c.getTime();
    }

    /** The model's first month of the fiscal year, 1 to 12 (1 when not set). */
    private static int getBeginPeriod(long modelId) {
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", "beginperiod", new QFilter[]{new QFilter("id", "=", modelId)});
        int begin = models.isEmpty() ? 0 : models.get(0).getInt("beginperiod");
        return begin < 1 || begin > 12 ? 1 : begin;
    }

    // ---------------------------------------------------------------- period sequences

    /** True when no period of the same granularity comes before it in the fiscal year. */
    public static boolean isFirstPeriod(String modelNum, String periodNum) {
        Matcher m = SEQUENCE.matcher(periodNum);
        if (!m.matches()) {
            return true;
        }
        int index = Integer.parseInt(m.group(2));
        for (PeriodSeq p : sequence(modelNum, m.group(1), null, false)) {
            if (p.index < index) {
                return false;
            }
        }
        return true;
    }

    /**
     * The period before it in the same fiscal year ({@code fyNum}), or empty for the first period.
     *
     * @param excludeAdjust skip adjustment periods (M_M13); otherwise they count in the years they apply to
     */
    public static Optional<String> getLastPeriod(String modelNum, String fyNum, String periodNum, boolean excludeAdjust) {
        return Optional.ofNullable(previous(modelNum, fyNum, periodNum, excludeAdjust));
    }

    /**
     * The year and period before the period: the previous period of the same year, or the last
     * period of the previous year for the first one. {null, null} when the previous year is not a
     * member of the model. A period outside any sequence (a year total) steps back to itself in
     * the previous year.
     *
     * @param excludeAdjust skip adjustment periods (M_M13); otherwise they count in the years they apply to
     */
    public static String[] getLastPeriodIncludeYear(String modelNum, String yearNum, String periodNum, boolean excludeAdjust) {
        String prev = previous(modelNum, yearNum, periodNum, excludeAdjust);
        if (prev != null) {
            return new String[]{yearNum, prev};
        }
        String prevYear = shiftYear(modelNum, yearNum, -1);
        if (prevYear == null) {
            return new String[]{null, null};
        }
        Matcher m = SEQUENCE.matcher(periodNum);
        if (!m.matches()) {
            return new String[]{prevYear, periodNum};
        }
        List<PeriodSeq> seq = sequence(modelNum, m.group(1), prevYear, excludeAdjust);
        return seq.isEmpty() ? new String[]{null, null} : new String[]{prevYear, seq.get(seq.size() - 1).number};
    }

    /** The year and period after the period, crossing into the next year after the last one; {null, null} past the last year. */
    private static String[] getNextPeriodIncludeYear(String modelNum, String yearNum, String periodNum, boolean excludeAdjust) {
        Matcher m = SEQUENCE.matcher(periodNum);
        String nextYear;
        if (m.matches()) {
            int index = Integer.parseInt(m.group(2));
            for (PeriodSeq p : sequence(modelNum, m.group(1), yearNum, excludeAdjust)) {
                if (p.index > index) {
                    return new String[]{yearNum, p.number};
                }
            }
            nextYear = shiftYear(modelNum, yearNum, 1);
            if (nextYear == null) {
                return new String[]{null, null};
            }
            List<PeriodSeq> seq = sequence(modelNum, m.group(1), nextYear, excludeAdjust);
            return seq.isEmpty() ? new String[]{null, null} : new String[]{nextYear, seq.get(0).number};
        }
        nextYear = shiftYear(modelNum, yearNum, 1);
        return nextYear == null ? new String[]{null, null} : new String[]{nextYear, periodNum};
    }

    /**
     * The year and period {@code yearOffset} years and {@code periodOffset} periods away (negative
     * = earlier), as ids. Periods step in the period's own granularity (a month by months, a
     * quarter by quarters), which is the month for the monthly-report scenario; adjustment periods
     * are skipped.
     */
    public static Tuple<Long, Long> getPeriodByOffset(long modelId, ScenarioMemberEnum scenario, long yearId, long periodId,
                                                      int yearOffset, int periodOffset) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        if (notFound(yearNode) || notFound(periodNode)) {
            throw new KDBizException(ResManager.loadKDString("财年或期间成员不存在。", "PeriodUtils_3", "fi-bcm-business", new Object[0]));
        }
        String year = yearNode.getNumber();
        String period = periodNode.getNumber();
        if (yearOffset != 0) {
            year = shiftYear(modelNum, year, yearOffset);
        }
        for (int i = 0; year != null && i < Math.abs(periodOffset); i++) {
            String[] yp = periodOffset < 0 ? getLastPeriodIncludeYear(modelNum, year, period, true)
                    : getNextPeriodIncludeYear(modelNum, year, period, true);
            year = yp[0];
            period = yp[1];
        }
        if (year == null || period == null) {
            throw new KDBizException(ResManager.loadKDString("偏移后的财年或期间不存在。", "PeriodUtils_4", "fi-bcm-business", new Object[0]));
        }
        return new Tuple<>(MemberReader.findFyMemberByNum(modelNum, year).getId(),
                MemberReader.findPeriodMemberByNum(modelNum, period).getId());
    }

    private static String previous(String modelNum, String yearNum, String periodNum, boolean excludeAdjust) {
        Matcher m = SEQUENCE.matcher(periodNum);
        if (!m.matches()) {
            return null;
        }
        int index = Integer.parseInt(m.group(2));
        String prev = null;
        for (PeriodSeq p : sequence(modelNum, m.group(1), yearNum, excludeAdjust)) {
            if (p.index >= index) {
                break;
            }
            prev = p.number;
        }
        return prev;
    }

    /** The periods numbered {@code family} + digits, in order; adjustment periods only where they apply to the year. */
    private static List<PeriodSeq> sequence(String modelNum, String family, String yearNum, boolean excludeAdjust) {
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(PresetConstant.PERIOD_DIM, modelNum);
        List<PeriodSeq> seq = new ArrayList<>();
        if (nodes == null) {
            return seq;
        }
        for (IDNumberTreeNode n : nodes) {
            Matcher m = SEQUENCE.matcher(n.getNumber());
            if (!m.matches() || !m.group(1).equals(family)) {
                continue;
            }
            if (isAdjust(n) && (excludeAdjust || !appliesTo(n, yearNum))) {
                continue;
            }
            seq.add(new PeriodSeq(n.getNumber(), Integer.parseInt(m.group(2))));
        }
        seq.sort(Comparator.comparingInt(p -> p.index));
        return seq;
    }

    private static boolean appliesTo(IDNumberTreeNode adjustPeriod, String yearNum) {
        String useYear = str(adjustPeriod.getProperty("useyear"));
        if (useYear.isEmpty() || yearNum == null) {
            return true;
        }
        for (String y : useYear.split("[,;]")) {
            if (y.trim().equals(yearNum)) {
                return true;
            }
        }
        return false;
    }

    /** The number of the year {@code offset} years away, when it is a member of the model; else null. */
    private static String shiftYear(String modelNum, String yearNum, int offset) {
        Matcher m = YEAR.matcher(yearNum == null ? "" : yearNum);
        if (!m.matches()) {
            return null;
        }
        String digits = m.group(2);
        long shifted = Long.parseLong(digits) + offset;
        if (shifted < 0) {
            return null;
        }
        String num = String.valueOf(shifted);
        StringBuilder sb = new StringBuilder(m.group(1));
        for (int i = num.length(); i < digits.length(); i++) {
            sb.append('0');
        }
        String target = sb.append(num).toString();
        return notFound(MemberReader.findFyMemberByNum(modelNum, target)) ? null : target;
    }

    // ---------------------------------------------------------------- standard period numbers

    /** True for a period of a standard granularity numbered PREFIX_GRANULARITY + digits: M_M03, M_Q1, M_HF2. */
    public static boolean isStandardPeriod(String periodNum) {
        return periodNum != null && STANDARD.matcher(periodNum.trim()).matches();
    }

    /** The position of a standard period within its year: M_M03 gives 3, M_Q2 gives 2. */
    public static int trans2IntPeriod(String periodNum) {
        Matcher m = STANDARD.matcher(periodNum.trim());
        if (!m.matches()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不是标准期间。", "PeriodUtils_5", "fi-bcm-business", new Object[0]), periodNum));
        }
        return Integer.parseInt(m.group(2));
    }

    /** The granularity of a standard period: "M" (month) for M_M03, "Q" (quarter) for M_Q2, "HF" (half year) for M_HF1. */
    public static String getPeriodType(String periodNum) {
        Matcher m = STANDARD.matcher(periodNum.trim());
        if (!m.matches()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不是标准期间。", "PeriodUtils_5", "fi-bcm-business", new Object[0]), periodNum));
        }
        return m.group(1).toUpperCase();
    }

    // ---------------------------------------------------------------- helpers

    private static boolean notFound(IDNumberTreeNode node) {
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode;
    }

    private static boolean isAdjust(IDNumberTreeNode period) {
        Object v = period.getProperty("isadjust");
        return v instanceof Boolean ? (Boolean) v : "1".equals(str(v)) || "true".equalsIgnoreCase(str(v));
    }

    private static int yearOf(String yearNum) {
        String digits = yearNum == null ? "" : yearNum.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("财年%s的编码中没有年份。", "PeriodUtils_6", "fi-bcm-business", new Object[0]), yearNum));
        }
        return Integer.parseInt(digits);
    }

    private static int intOf(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = str(v);
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    private static String str(Object v) {
        return v == null ? "" : v.toString().trim();
    }

    /** A period of a sequence: its number and its position. */
    private static final class PeriodSeq {
        final String number;
        final int index;

        PeriodSeq(String number, int index) {
            this.number = number;
            this.index = index;
        }
    }
}
