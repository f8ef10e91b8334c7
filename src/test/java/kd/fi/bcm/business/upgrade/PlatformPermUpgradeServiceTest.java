/*
 * Checks the upgrade that rewrites platform permission entries of users and roles and logs the
 * changes to a workbook under the directory named by bcm.export.dir. Each test runs
 * doExcuteUpgrade on a fresh service and reads the permission rows back as sorted strings. The
 * first test expects success, the new rights and a log file in the temporary directory. The second
 * points the directory at a plain file so the log write fails, and then expects all rights
 * unchanged and a failed status row.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.bcm.Fixture;

class PlatformPermUpgradeServiceTest {

    /**
     * This business app id is put on the seeded app record, on every seeded user right and on the
     * role right.
     */
    private static final String CM = "11H66HLOX4IC";

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // User 10 administers a consolidation model: left out of the personal upgrade. User 12 and role R1 hold
        // rights on model 1; user 11 holds the target of the PI_CHECK rename already.
        Fixture.seed("{'bcm_model': [{'id': 1, 'reporttype': '1'}, {'id': 2, 'reporttype': '2'}],"
                + "'bos_devportal_bizapp': [{'id': '" + CM + "'}],"
                + "'perm_permitem': [{'id': 'PI_VIEW'}, {'id': 'PI_EDIT'}, {'id': 'PI_CHECK'}, {'id': 'PI_AUDIT'}, {'id': 'PI_UNLOCK'}],"
                + "'bos_objecttype': [{'id': 'bcm_rptadjust'}, {'id': 'bcm_mergecontrol'}],"
                + "'bcm_modelperm': [{'id': 600, 'model': 1, 'modelpermentry': [{'eusers': 10}]}, {'id': 601, 'model': 2}],"
                + "'perm_userperm': ["
                + " {'id': 700, 'user': 10, 'org': 1, 'entryentity': [" + right("bcm_rptadjust", "PI_VIEW") + "]},"
                + " {'id': 701, 'user': 12, 'org': 1, 'entryentity': [" + right("bcm_rptadjust", "PI_VIEW") + ","
                + right("bcm_rptadjust", "PI_CHECK") + "," + right("bcm_rptadjust", "PI_UNLOCK") + "]},"
                + " {'id': 702, 'user': 11, 'org': 2, 'entryentity': [" + right("bcm_mergecontrol", "PI_EDIT") + ","
                + right("bcm_rptadjust", "PI_CHECK") + "," + right("bcm_rptadjust", "PI_AUDIT") + "]}],"
                + "'perm_userrole': [{'id': 750, 'user': 12, 'role': 'R1', 'org': 1, 'dimtype': 'bcm_model'}],"
                + "'perm_roleperm': [{'id': 800, 'roleid': 'R1', 'roleperm': [{'entity': 'bcm_rptadjust', 'permitem': 'PI_CHECK', 'bizapp': '" + CM + "'}]}]}");
    }

    @AfterEach
    void dropExportDir() {
        // The export directory is a JVM-wide system property, so it is cleared after each test to
        // keep it from reaching the next one.
        System.clearProperty("bcm.export.dir");
    }

    @Test
    void upgradesUserAndRoleRightsFromTheListAndLogsTheChanges() throws Exception {
        System.setProperty("bcm.export.dir", dir.toString());

        assertTrue(service().doExcuteUpgrade());

        // Row 700, the administrator's, keeps only VIEW. Row 701 loses CHECK and UNLOCK and ends
        // with AUDIT, EXPORT, PRINT and VIEW. Row 702 keeps a single AUDIT since it already had
        // one, and its merge control entry gains ARCHIVE next to EDIT.
        assertEquals(Arrays.asList("700:bcm_rptadjust:PI_VIEW:10",
                "701:bcm_rptadjust:PI_AUDIT:10", "701:bcm_rptadjust:PI_EXPORT:10", "701:bcm_rptadjust:PI_PRINT:10", "701:bcm_rptadjust:PI_VIEW:10",
                "702:bcm_mergecontrol:PI_ARCHIVE:10", "702:bcm_mergecontrol:PI_EDIT:10", "702:bcm_rptadjust:PI_AUDIT:10"),
                rights("perm_userperm.entryentity", "fentitytypeid"));
        // Role rights change CHECK to AUDIT as well. They carry no control mode, so the last field
        // is empty.
        assertEquals(Collections.singletonList("800:bcm_rptadjust:PI_AUDIT:"), rights("perm_roleperm.roleperm", "fentityid"));
        Map<String, Object> status = Fixture.rows("bcm_upgradestatus").get(0);
        assertEquals(ExcuteEnum.SUCESS.getCode(), status.get("fstatus"));
        File log = new File(status.get("fdetail").toString());
        // fdetail holds the path of the written workbook, which must sit directly in the export
        // directory.
        assertEquals(dir.toFile(), log.getParentFile());
        try (Workbook wb = WorkbookFactory.create(log)) {
            // The first sheet's last row index is 2, and its first row has 701 in the second cell.
            assertEquals(2, wb.getSheetAt(0).getLastRowNum());
            assertEquals("701", wb.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
        }
    }

    @Test
    void rollsBackEveryChangeWhenTheLogCannotBeWritten() throws Exception {
        // A regular file where a directory is expected makes the log write fail.
        Path notADir = Files.createFile(dir.resolve("file"));
        System.setProperty("bcm.export.dir", notADir.toString());
        List<String> before = rights("perm_userperm.entryentity", "fentitytypeid");

        assertFalse(service().doExcuteUpgrade());

        assertEquals(before, rights("perm_userperm.entryentity", "fentitytypeid"));
        // Role 800 still holds PI_CHECK, so role changes are undone along with user changes.
        assertEquals(Collections.singletonList("800:bcm_rptadjust:PI_CHECK:"), rights("perm_roleperm.roleperm", "fentityid"));
        assertEquals(ExcuteEnum.FAIL.getCode(), Fixture.rows("bcm_upgradestatus").get(0).get("fstatus"));
    }

    private static PlatformPermUpgradeService service() {
        return new PlatformPermUpgradeService(Collections.emptyList(), "PLATPERM", null, new UpgradeContext());
    }

    private static String right(String entity, String item) {
        return "{'entitytype': '" + entity + "', 'permitem': '" + item + "', 'bizapp': '" + CM + "', 'controlmode': '10'}";
    }

    /**
     * Sorting makes the comparison independent of row order. User and role tables name the entity
     * column differently, hence the parameter.
     */
    private static List<String> rights(String entry, String entityColumn) {
        return Fixture.rows(entry).stream()
                .map(r -> r.get("fid") + ":" + r.get(entityColumn) + ":" + r.get("fpermitemid") + ":" + r.get("fcontrolmode"))
                .sorted().collect(Collectors.toList());
    }
}
