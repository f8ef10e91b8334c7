package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class ReportRecordHelperTest {

    private static final String DATA = "{'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_reportentity': [{'id': 31, 'model': 1, 'template': 21, 'modifytime': '2026-01-01 00:00:00'},"
            + " {'id': 32, 'model': 1, 'template': 21, 'modifytime': '2026-02-01 00:00:00'}, {'id': 33, 'model': 1, 'template': 21, 'period': 5}],"
            + "'bcm_reportlistentity': [{'id': 41, 'report': 33, 'template': 21, 'model': 1, 'reportstatus': 'D'}],"
            + "'bcm_reporttask': [{'id': 51, 'model': 1, 'template': 21, 'report': 32, 'status': '1'}]}";

    @Test
    void deletesUncommittedReportAndFreesItsTask() {
        Fixture.seed(DATA);
        ReportRecordHelper.delReportRecord(32L);
        ReportRecordHelper.delReportRecord(33L);
        assertEquals("[31, 33]", ids());
        assertEquals("0", Fixture.value("bcm_reporttask", 51, "fstatus"));
        assertEquals(0L, ((Number) Fixture.value("bcm_reporttask", 51, "freportid")).longValue());
    }

    @Test
    void keepsNewestOfRepeatedReports() {
        Fixture.seed(DATA);
        assertEquals(1, ReportRecordHelper.clearRepeatRoport(new Object[]{21L}));
        assertEquals("[32, 33]", ids());
    }

    private static String ids() {
        return Fixture.rows("bcm_reportentity").stream().map(r -> String.valueOf(r.get("fid"))).collect(Collectors.toList()).toString();
    }
}
