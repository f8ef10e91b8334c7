/*
 * Tests the server that logs changes to paper data for model 1, scenario 51, year 61, period 71
 * and org 12. A server is built for each operation. Removals or saves are queued on it, and the
 * batch is finished with successLogAsync or failLogAsync. The writes land asynchronously, so the
 * tests poll bcm_invlimsheetlog until the expected row count appears. The seed includes the config
 * row isInvLimSheetLog with value '1'.
 */
package kd.fi.bcm.business.invest.sheet.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

class InvLimSheetLogServerTest {

    /**
     * Written without outer braces so each test wraps it in its own. The shared config row
     * isInvLimSheetLog sits under model 0.
     */
    private static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1', 'shownumber': 'M1'}],"
            + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'shortnumber': 'E', 'model': 1, 'membermodel': 'bcm_entitymembertree'},"
            + " {'id': 105, 'number': 'Scenario', 'shortnumber': 'S', 'model': 1, 'membermodel': 'bcm_scenemembertree'},"
            + " {'id': 106, 'number': 'Year', 'shortnumber': 'Y', 'model': 1, 'membermodel': 'bcm_fymembertree'},"
            + " {'id': 107, 'number': 'Period', 'shortnumber': 'P', 'model': 1, 'membermodel': 'bcm_periodmembertree'}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
            + " {'id': 12, 'number': 'G', 'model': 1, 'dimension': 101, 'parent': 11}],"
            + "'bcm_scenemembertree': [{'id': 51, 'number': 'Actual', 'model': 1, 'dimension': 105}],"
            + "'bcm_fymembertree': [{'id': 61, 'number': 'FY2024', 'model': 1, 'dimension': 106}],"
            + "'bcm_periodmembertree': [{'id': 71, 'number': 'M_M01', 'model': 1, 'dimension': 107}],"
            + "'bcm_configsetting': [{'id': 801, 'model': 0, 'number': 'isInvLimSheetLog', 'config': '1'}]";

    // Removed paper values are logged when the change succeeds, and dropped again when a later change fails
    @Test
    void removalsAreLoggedOnSuccessAndDroppedOnFailure() throws Exception {
        Fixture.seed("{" + MODEL + "}");
        IInvLimSheetLogServer server = InvLimSheetLogServer.buildInvLimSheetLogServer(1L, 51L, 61L, 71L, 12L,
                InvLimSheetLogConstant.Operation.COPY_FROM);

        // One sheet removal and one page removal are queued, and each adds its own log row.
        server.logSheetDataRemove("T1", "DM1", new ExtendExtUniqueKey("1511", "G", "G", "G", "A", "D", "1"));
        server.logPageDataRemove("T1", "DM1", new ExtendExtUniqueKey("1512", "G", "G", "G", "A", "D", "1"));
        server.successLogAsync();

        // Waits until both queued removals have been written.
        List<Map<String, Object>> rows = waitForRows(2);
        // Sorted, because the asynchronous writes come back in no fixed order.
        assertEquals("[1511, 1512]", rows.stream().map(r -> r.get("faccount")).sorted().collect(Collectors.toList()).toString());
        // The year is stored by its number, FY2024, not by id 61.
        assertEquals("FY2024", rows.get(0).get("fyear"));
        // COPY_FROM is stored as operation '3'.
        assertEquals("3", rows.get(0).get("foperation"));

        IInvLimSheetLogServer failed = InvLimSheetLogServer.buildInvLimSheetLogServer(1L, 51L, 61L, 71L, 12L,
                InvLimSheetLogConstant.Operation.COPY_FROM);
        failed.logSheetDataRemove("T1", "DM1", new ExtendExtUniqueKey("1513", "G", "G", "G", "A", "D", "1"));
        // This second server fails its batch instead of succeeding.
        failed.failLogAsync();

        // Zero rows means the failure removes not only 1513 but also the two rows the first server
        // had already logged.
        assertEquals(0, waitForRows(0).size());
    }

    // A save logs only the cells whose value was set after the sheet was read
    @Test
    void aSaveLogsOnlyTheValuesChangedSinceTheSheetWasRead() throws Exception {
        Fixture.seed("{" + MODEL + "}");
        // A sheet whose cells (0,0) and (0,1) hold 5 and 6 when read; the single quotes are
        // swapped for double quotes before parsing.
        Sheet sheet = JsonSerializerUtil.toSpreadManager("{'book': {'sheets': [{'cells': [{'row': 0, 'col': 0, 'value': 5},"
                + " {'row': 0, 'col': 1, 'value': 6}]}]}}".replace('\'', '"')).getBook().getSheet(0);
        // Set after the read, so only this cell counts as changed.
        sheet.getCell(0, 1).setValue(7);
        IInvLimSheetLogServer server = InvLimSheetLogServer.buildInvLimSheetLogServer(1L, 51L, 61L, 71L, 12L,
                InvLimSheetLogConstant.Operation.SAVE);
        InvEDSaveComInfo info = new InvEDSaveComInfo("M1", "G", "DM1");
        server.logSheetDataSave(info, new EDColumn("1511", "2", 5), sheet.getCell(0, 0));
        server.logSheetDataSave(info, new EDColumn("1512", "2", 7), sheet.getCell(0, 1));
        server.successLogAsync();

        // Only account 1512 is logged, because cell (0,0) still holds the value it was read with.
        assertEquals("[1512]", waitForRows(1).stream().map(r -> r.get("faccount")).collect(Collectors.toList()).toString());
    }

    /**
     * Polls up to 50 times, 100 ms apart (about five seconds), until the row count equals count.
     * It returns the last rows read even if the count never matches, so the caller's assertion
     * reports the real number.
     */
    private static List<Map<String, Object>> waitForRows(int count) throws InterruptedException {
        List<Map<String, Object>> rows = Fixture.rows("bcm_invlimsheetlog");
        for (int i = 0; i < 50 && rows.size() != count; i++) {
            Thread.sleep(100);
            rows = Fixture.rows("bcm_invlimsheetlog");
        }
        return rows;
    }
}
