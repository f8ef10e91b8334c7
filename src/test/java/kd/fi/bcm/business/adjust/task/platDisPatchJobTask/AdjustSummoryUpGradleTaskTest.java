/*
 * Checks the summary upgrade job, which recomputes the sum columns of adjustment rows and blanks
 * the data and spreadjson columns of their heads. It only touches rows whose scenario, year and
 * period are in the parameter map. A second test checks that a failed update is reported through
 * the task's custom data.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.Fixture;

class AdjustSummoryUpGradleTaskTest {

    @Test
    void recomputesSumsAndBlanksHeadsOfTheAskedScenarioOnly() {
        // Two heads share the year and period but differ in scenario. Scenario 100 is the one
        // asked for, so head 11 and its row 21 serve as the untouched control.
        Fixture.seed("{'bcm_rptadjust': ["
                + "{'id': 10, 'model': 1, 'scenario': 100, 'year': 200, 'period': 300, 'data': 'x', 'spreadjson': 'y'},"
                + "{'id': 11, 'model': 1, 'scenario': 101, 'year': 200, 'period': 300, 'data': 'x', 'spreadjson': 'y'}],"
                + "'bcm_rptadjustdata': ["
                + "{'id': 20, 'adjust': 10, 'model': 1, 'scenario': 100, 'year': 200, 'period': 300, 'debit': 100, 'credit': 30,"
                + " 'cvtbeforedebit': 50, 'cvtbeforecredit': 80},"
                + "{'id': 21, 'adjust': 11, 'model': 1, 'scenario': 101, 'year': 200, 'period': 300, 'debit': 9, 'credit': 1}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("yearIds", Arrays.asList(200L));
        params.put("periodIds", Arrays.asList(300L));
        // The scenario list holds 100 twice, and the result must come out the same as with a
        // single entry.
        params.put("scenarioIds", Arrays.asList(100L, 100L));
        AdjustSummoryUpGradleTask task = new AdjustSummoryUpGradleTask();
        task.execute(RequestContext.get(), params);

        assertEquals(Boolean.TRUE, task.customData().get("success"));
        // 100 debit minus 30 credit gives 70, and 50 minus 80 gives the converted-before sum −30.
        // Row 21 would give 9 − 1 = 8, but it stays zero because scenario 101 was not asked for.
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) Fixture.value("bcm_rptadjustdata", 20, "fsummoney")));
        assertEquals(0, new BigDecimal("-30").compareTo((BigDecimal) Fixture.value("bcm_rptadjustdata", 20, "fcvtbeforesummoney")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Fixture.value("bcm_rptadjustdata", 21, "fsummoney")));
        assertEquals(" ", Fixture.value("bcm_rptadjust", 10, "fdata"));
        assertEquals(" ", Fixture.value("bcm_rptadjust", 10, "fspreadjson"));
        assertEquals("x", Fixture.value("bcm_rptadjust", 11, "fdata"));
    }

    @Test
    void reportsFailureWhenTheUpdateFails() {
        // With an empty fixture and a modelId that is a string instead of a Long, the update
        // fails. The task reports success as FALSE instead of throwing.
        Fixture.seed("{}");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", "no such model");
        params.put("yearIds", Arrays.asList(200L));
        params.put("periodIds", Arrays.asList(300L));
        params.put("scenarioIds", Arrays.asList(100L));
        AdjustSummoryUpGradleTask task = new AdjustSummoryUpGradleTask();
        task.execute(RequestContext.get(), params);

        assertEquals(Boolean.FALSE, task.customData().get("success"));
    }
}
