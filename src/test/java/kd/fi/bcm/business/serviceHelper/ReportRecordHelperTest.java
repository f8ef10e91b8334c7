/*
 * Checks ReportRecordHelper's two deletion paths against seeded report, list and task rows. The
 * single-id overload deletes a report and resets the task that points at it. The list overload
 * takes list-entry ids plus a form view; it deletes, clears or refuses each report and gathers
 * per-row successes and errors into an OperationResult. clearRepeatRoport removes duplicate
 * reports of a template.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.fi.bcm.Fixture;

class ReportRecordHelperTest {

    /**
     * All three reports use template 21. Report 33 has a list entry with status 'D' and a period.
     * Task 51 points at report 32 with status '1'.
     */
    private static final String DATA = "{'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_reportentity': [{'id': 31, 'model': 1, 'template': 21, 'modifytime': '2026-01-01 00:00:00'},"
            + " {'id': 32, 'model': 1, 'template': 21, 'modifytime': '2026-02-01 00:00:00'}, {'id': 33, 'model': 1, 'template': 21, 'period': 5}],"
            + "'bcm_reportlistentity': [{'id': 41, 'report': 33, 'template': 21, 'model': 1, 'reportstatus': 'D'}],"
            + "'bcm_reporttask': [{'id': 51, 'model': 1, 'template': 21, 'report': 32, 'status': '1'}]}";

    @Test
    void deletesUncommittedReportAndFreesItsTask() {
        Fixture.seed(DATA);
        ReportRecordHelper.delReportRecord(32L);
        // Report 33 is expected to survive, as the ids assertion shows, while report 32 is
        // removed.
        ReportRecordHelper.delReportRecord(33L);
        assertEquals("[31, 33]", ids());
        // Freeing the task resets its status to "0" and its report id to 0.
        assertEquals("0", Fixture.value("bcm_reporttask", 51, "fstatus"));
        assertEquals(0L, ((Number) Fixture.value("bcm_reporttask", 51, "freportid")).longValue());
    }

    @Test
    void listResetDeletesWeavingReportClearsDimensionalOneAndRefusesReportedOne() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_entitymembertree': [{'id': 11, 'number': 'C1', 'name': 'C1'}],"
                + "'bcm_templateentity': [{'id': 21, 'number': 'T1', 'name': 'T1', 'issavebydim': false}, {'id': 22, 'number': 'T2', 'name': 'T2'}],"
                + "'bcm_reportentity': [{'id': 31, 'model': 1, 'template': 21}, {'id': 32, 'model': 1, 'template': 22, 'data': 'd'}, {'id': 33, 'model': 1, 'template': 21}],"
                + "'bcm_reportlistentity': [{'id': 41, 'report': 31, 'template': 21, 'model': 1, 'entity': 11, 'reportstatus': 'B'},"
                + " {'id': 42, 'report': 32, 'template': 22, 'model': 1, 'entity': 11, 'reportstatus': 'C'},"
                + " {'id': 43, 'report': 33, 'template': 21, 'model': 1, 'entity': 11, 'reportstatus': 'D'}],"
                + "'bcm_reporttask': [{'id': 51, 'model': 1, 'template': 21, 'report': 31, 'status': '2'}]}");
        // Parses a minimal IFormView from JSON that carries only the list entity name and the app
        // id.
        IFormView list = JSON.parseObject("{'model': {'dataEntityType': {'name': 'bcm_reportlistentity'}}, 'formShowParameter': {'appId': 'bcm'}}", IFormView.class);
        // Id 49 has no list row. Successes are reported by report id, not by list id.
        OperationResult result = ReportRecordHelper.delReportRecord(new Object[]{41L, 42L, 43L, 49L}, list);
        assertEquals("[31, 32]", result.getSuccessPkIds().toString());
        // Entry 43 (status 'D', template issavebydim false) is refused, and the message starts
        // with the entity name followed by the template number and name.
        assertEquals("C1 T1 T1：已上报/编制完成的无维度报表不允许重置状态", result.getAllErrorInfo().get(0).getMessage());
        // Report 31 is deleted; report 32 is kept but its data is cleared to "". Task 51 loses its
        // report id.
        assertEquals("[32, 33]", ids());
        assertEquals("", Fixture.value("bcm_reportentity", 32, "fdata"));
        assertEquals(0L, ((Number) Fixture.value("bcm_reporttask", 51, "freportid")).longValue());
    }

    @Test
    void keepsNewestOfRepeatedReports() {
        Fixture.seed(DATA);
        // Within template 21, the older report 31 (by modifytime) is the only one removed, so the
        // count is 1.
        assertEquals(1, ReportRecordHelper.clearRepeatRoport(new Object[]{21L}));
        assertEquals("[32, 33]", ids());
    }

    /**
     * Lists the remaining report ids in the order the fixture stores the rows, as a string like
     * "[31, 33]".
     */
    private static String ids() {
        return Fixture.rows("bcm_reportentity").stream().map(r -> String.valueOf(r.get("fid"))).collect(Collectors.toList()).toString();
    }
}
