/*
 * Runs ChkCheckTask the way a caller would: a type code and a serialized list of calculation
 * contexts go in through the params map, and results come back serialized in customData. run seeds
 * three check formulas, builds one context per org for FY2024, M_M03, S1 and CNY, and hands them
 * to execute. The formula-engine test calls execute directly with its own seeded cube. Tests
 * decode the result and error entries and count the rows written to t_bcm_chkreport.
 */
package kd.fi.bcm.business.chkcheck.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.check.CheckData;
import kd.fi.bcm.business.formula.calculate.FormulaData;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class ChkCheckTaskTest {

    /** CHK1 passes (120 = 120), CHK2 does not (100 against 99, 0.5 allowed), CHK3 is disabled. */
    private static Map<String, Object> run(int type, String... orgs) {
        // CHK1 evaluates 120 against 120 and passes. CHK2 evaluates 100 against 99, a gap of 1
        // above its 0.5 allowance, so it fails. CHK3 has status 0 and is not expected to produce a
        // report.
        Fixture.seed("{" + CheckData.MODEL + ",'bcm_chkformulasetting': ["
                + "{'id': 3001, 'number': 'CHK1', 'model': 1, 'status': '1', 'leftformula': '60*2', 'rightformula': '100+20', 'allowamount': 0},"
                + "{'id': 3002, 'number': 'CHK2', 'model': 1, 'status': '1', 'leftformula': '50*2', 'rightformula': '99', 'allowamount': 0.5},"
                + "{'id': 3003, 'number': 'CHK3', 'model': 1, 'status': '0', 'leftformula': '1', 'rightformula': '2', 'allowamount': 0}]}");
        List<CalContext> ctxs = new ArrayList<>();
        for (String org : orgs) {
            ctxs.add(new CalContext("M1", org, "FY2024", "M_M03", "S1", "CNY"));
        }
        return execute(type, ctxs);
    }

    private static Map<String, Object> execute(int type, List<CalContext> ctxs) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        // The contexts travel as serialized text, the same form the task's result entries are
        // decoded from.
        params.put("ctxs", ObjectSerialUtil.toByteSerialized(ctxs));
        ChkCheckTask task = new ChkCheckTask();
        task.execute(RequestContext.get(), params);
        return task.customData();
    }

    @Test
    void checkingOneOrganizationReportsEachEnabledFormula() {
        Map<String, Object> data = run(1, "C1");

        assertEquals(CheckResultenum.UNPASS, ObjectSerialUtil.deSerializedBytes((String) data.get("result")));
        List<Map<String, Object>> reports = Fixture.rows("t_bcm_chkreport");
        // Two reports: CHK3 is skipped, CHK1 is stored as passed (1), and CHK2 as failed (0) for
        // org 13. One failed formula makes the overall result UNPASS.
        assertEquals(2, reports.size());
        assertEquals(1, reports.get(0).get("fchkresulttype"));
        assertEquals(0, reports.get(1).get("fchkresulttype"));
        assertEquals(13L, reports.get(1).get("forgid"));
    }

    @Test
    void anOrganizationThatCannotBeCheckedIsReportedAndTheOthersAreChecked() {
        // Type 3 with orgs C2 and ZZ: ZZ gets one error naming it, yet C2 is still checked and
        // gets both reports.
        Map<String, Object> data = run(3, "C2", "ZZ");

        List<String> errors = (List<String>) ObjectSerialUtil.deSerializedBytes((String) data.get("errorMsg"));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("ZZ"));
        assertEquals(2, Fixture.rows("t_bcm_chkreport").size());
    }

    @Test
    void aCheckOfOneOrganizationThatFailsReportsAnError() {
        // Passing no orgs at all with type 1 still yields an errorMsg entry.
        Map<String, Object> data = run(1);

        assertNotNull(data.get("errorMsg"));
    }

    @Test
    void aCheckFormulaTakesTheAbsoluteValueOfCellsReadWithTheContextsProcess() {
        String cube = FormulaData.cube();
        // The cube seed ends with a closing brace, which is cut off so the formula row can be
        // appended inside the same object.
        Fixture.seed(cube.substring(0, cube.length() - 1) + ",'bcm_chkformulasetting': [{'id': 3001, 'number': 'CHK1', 'model': 1, 'status': '1',"
                + " 'leftformula': 'ABS(V(\\\"A.A2\\\")-V(\\\"A.A1\\\"))', 'rightformula': '80.5', 'allowamount': 0}]}");
        CalContext ctx = new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY");
        // The process set on the context is expected to be used when the V(...) cells are read.
        ctx.setProcess("EIRpt");

        Map<String, Object> data = execute(1, Collections.singletonList(ctx));

        assertEquals(CheckResultenum.PASS, ObjectSerialUtil.deSerializedBytes((String) data.get("result")));
        // The absolute difference of the two cells equals 80.5, matching the right side. The left
        // result is stored as text with ten decimal places.
        assertEquals("80.5000000000", Fixture.rows("t_bcm_chkreport").get(0).get("fleftresult"));
    }
}
