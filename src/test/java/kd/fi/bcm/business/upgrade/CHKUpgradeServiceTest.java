/*
 * Checks CHKUpgradeService on one model whose Process dimension holds Rpt (31), a shared Rpt (33),
 * IRpt (34), and, in most tests, EIRpt (32). When the context maps "CS" to a deleted member id
 * (25), the upgrade rewrites check formulas and their text form. It moves Process range rows and
 * statuses off that id, moves IRpt statuses to EIRpt, and records the outcome in
 * bcm_upgradestatus. When EIRpt is missing, the run returns false, saves no changes and records
 * the exception text.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.Fixture;

class CHKUpgradeServiceTest {

    /**
     * The member array is left open so each test can append one more member and close it before
     * adding SETTING.
     */
    private static final String MODEL = "{'bcm_model': [{'id': 1, 'reporttype': '1'}],"
            + "'bcm_dimension': [{'id': 201, 'number': 'Process', 'model': 1}, {'id': 202, 'number': 'Account', 'model': 1}],"
            + "'bcm_processmembertree': [{'id': 31, 'number': 'Rpt', 'model': 1, 'dimension': 201},"
            + " {'id': 33, 'number': 'Rpt', 'model': 1, 'dimension': 201, 'storagetype': '3'},"
            + " {'id': 34, 'number': 'IRpt', 'model': 1, 'dimension': 201}";

    /**
     * Both range rows point at 25, but only row 201 belongs to the Process dimension. The statuses
     * point at 25, IRpt (34) and Rpt (31).
     */
    private static final String SETTING = "'bcm_chkformulasetting': [{'id': 500, 'model': 1,"
            + " 'leftformula': 'V(\\\"BP.CS\\\")', 'rightformula': 'V(\\\"BP.CSX\\\")', 'chineseformula': '合并报表 = 个别报表',"
            + " 'memberrange': [{'dimension': 201, 'memberid': 25}, {'dimension': 202, 'memberid': 25}]}],"
            + "'t_bcm_status': [{'fid': 1, 'fprocess': 25}, {'fid': 2, 'fprocess': 34}, {'fid': 3, 'fprocess': 31}]}";

    @Test
    void movesFormulasMembersAndStatusesOffTheDeletedCsMember() {
        Fixture.seed(MODEL + ", {'id': 32, 'number': 'EIRpt', 'model': 1, 'dimension': 201}]," + SETTING);

        assertTrue(service(25L).doExcuteUpgrade());

        // Only the whole token BP.CS changes to BP.RPT; BP.CSX in the right formula stays as it
        // is.
        assertEquals("V(\"BP.RPT\")", Fixture.value("bcm_chkformulasetting", 500, "fleftformula"));
        assertEquals("V(\"BP.CSX\")", Fixture.value("bcm_chkformulasetting", 500, "frightformula"));
        assertEquals("报表调整后 = 报表", Fixture.value("bcm_chkformulasetting", 500, "fchineseformula"));
        List<Map<String, Object>> range = Fixture.rows("bcm_chkformulasetting.memberrange");
        // The Process row moves to the non-shared Rpt (31), not the shared copy (33). The Account
        // row keeps 25.
        assertEquals(31L, range.get(0).get("fmemberid"));
        assertEquals(25L, range.get(1).get("fmemberid"));
        // Statuses on the deleted member 25 and on IRpt (34) both move to EIRpt (32); the Rpt
        // status (31) stays.
        assertEquals(32L, Fixture.value("t_bcm_status", 1, "fprocess"));
        assertEquals(32L, Fixture.value("t_bcm_status", 2, "fprocess"));
        assertEquals(31L, Fixture.value("t_bcm_status", 3, "fprocess"));
        assertEquals(ExcuteEnum.SUCESS.getCode(), Fixture.rows("bcm_upgradestatus").get(0).get("fstatus"));
    }

    @Test
    void movesTheIrptStatusesWhenCsWasNotDeleted() {
        Fixture.seed(MODEL + ", {'id': 32, 'number': 'EIRpt', 'model': 1, 'dimension': 201}]," + SETTING);

        // With no deleted CS, member ids 25 stay where they are but IRpt statuses still move to
        // EIRpt.
        assertTrue(service(null).doExcuteUpgrade());

        assertEquals(25L, Fixture.rows("bcm_chkformulasetting.memberrange").get(0).get("fmemberid"));
        assertEquals(25L, Fixture.value("t_bcm_status", 1, "fprocess"));
        assertEquals(32L, Fixture.value("t_bcm_status", 2, "fprocess"));
    }

    @Test
    void upgradesAModelWithoutAnIrptMemberWhenCsWasNotDeleted() {
        // The replace turns IRpt into EIRpt with id 32, so no IRpt member exists. The status
        // pointing at 34 is then left alone, while the text formula is still rewritten.
        Fixture.seed(MODEL.replace("{'id': 34, 'number': 'IRpt'", "{'id': 32, 'number': 'EIRpt'") + "]," + SETTING);

        assertTrue(service(null).doExcuteUpgrade());

        assertEquals("报表调整后 = 报表", Fixture.value("bcm_chkformulasetting", 500, "fchineseformula"));
        assertEquals(34L, Fixture.value("t_bcm_status", 2, "fprocess"));
    }

    @Test
    void failsAndSavesNothingWithoutAnEirptMember() {
        Fixture.seed(MODEL + "]," + SETTING);

        assertFalse(service(25L).doExcuteUpgrade());

        assertEquals("V(\"BP.CS\")", Fixture.value("bcm_chkformulasetting", 500, "fleftformula"));
        assertEquals(25L, Fixture.value("t_bcm_status", 1, "fprocess"));
        Map<String, Object> status = Fixture.rows("bcm_upgradestatus").get(0);
        assertEquals(ExcuteEnum.FAIL.getCode(), status.get("fstatus"));
        assertTrue(status.get("fdetail").toString().contains("NullPointerException"));
    }

    /**
     * Builds the context for model 1 and puts "CS" into the deleted map only when an id is given,
     * with "BP" as the only process prefix to handle.
     */
    private static CHKUpgradeService service(Long deletedCsId) {
        UpgradeContext context = new UpgradeContext(1L);
        Map<String, Long> deleted = new HashMap<>();
        if (deletedCsId != null) {
            deleted.put("CS", deletedCsId);
        }
        context.setDel_bps(deleted);
        return new CHKUpgradeService(List.of("BP"), "CHK_BP", new LocaleString("check formulas"), context);
    }
}
