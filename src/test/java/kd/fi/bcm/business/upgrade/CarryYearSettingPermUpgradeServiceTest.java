/*
 * Checks CarryYearSettingPermUpgradeService, which gives users listed in the model permissions of
 * reporttype '1' models every permission item of bcm_carrylist. For the same user and model it
 * reuses an existing user permission, and it creates one, with org set to the model, when none
 * exists. Running the service twice is expected to leave the rights unchanged.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class CarryYearSettingPermUpgradeServiceTest {

    @BeforeEach
    void seed() {
        // Model 1 (reporttype '1') lists users 10 and 11, and model 2 (reporttype '2') lists user
        // 12. User 10 already holds PI_VIEW on bcm_carrylist through permission 700.
        Fixture.seed("{'bcm_model': [{'id': 1, 'reporttype': '1'}, {'id': 2, 'reporttype': '2'}],"
                + "'bos_devportal_bizapp': [{'id': '11H66HLOX4IC'}, {'id': 'L/B5N23NCFS'}],"
                + "'perm_permitem': [{'id': 'PI_VIEW'}, {'id': 'PI_EDIT'}],"
                + "'bos_objecttype': [{'id': 'bcm_carrylist', 'bizapp': '11H66HLOX4IC', 'permitems': [{'permitem': 'PI_VIEW'}, {'permitem': 'PI_EDIT'}]},"
                + " {'id': 'bcm_rptsheet', 'bizapp': 'L/B5N23NCFS', 'permitems': [{'permitem': 'PI_VIEW'}]}],"
                + "'bcm_modelperm': [{'id': 600, 'model': 1, 'modelpermentry': [{'eusers': 10}, {'eusers': 11}]},"
                + " {'id': 601, 'model': 2, 'modelpermentry': [{'eusers': 12}]}],"
                + "'perm_userperm': [{'id': 700, 'user': 10, 'org': 1, 'dimtype': 'bcm_model', 'entryentity': ["
                + " {'entitytype': 'bcm_carrylist', 'permitem': 'PI_VIEW', 'bizapp': '11H66HLOX4IC', 'controlmode': '10'}]}]}");
    }

    @Test
    void givesTheAdministratorsOfConsolidationModelsEveryRightOfTheApp() {
        Map<String, Object> result = new CarryYearSettingPermUpgradeService().upgrade();

        assertEquals(Boolean.TRUE, result.get("success"));
        List<Map<String, Object>> perms = Fixture.rows("perm_userperm");
        // Only user 11 gets a new permission row. User 12 belongs to the reporttype '2' model and
        // gets none.
        assertEquals(2, perms.size());
        Object newPerm = perms.get(1).get("fid");
        assertEquals(11L, perms.get(1).get("fuserid"));
        assertEquals(1L, perms.get(1).get("forgid"));
        // Both users end up with PI_VIEW and PI_EDIT on bcm_carrylist. The bcm_rptsheet item,
        // under another app, is never granted, and 700 gains only the missing PI_EDIT.
        assertEquals(Arrays.asList(newPerm + ":bcm_carrylist:PI_EDIT", newPerm + ":bcm_carrylist:PI_VIEW",
                "700:bcm_carrylist:PI_EDIT", "700:bcm_carrylist:PI_VIEW"), rights());
    }

    @Test
    void addsNothingOnASecondRun() {
        new CarryYearSettingPermUpgradeService().upgrade();
        List<String> once = rights();
        new CarryYearSettingPermUpgradeService().upgrade();

        assertEquals(once, rights());
    }

    /**
     * Formats each right as fid:entity:item and sorts them, so runs can be compared regardless of
     * row order.
     */
    static List<String> rights() {
        return Fixture.rows("perm_userperm.entryentity").stream()
                .map(r -> r.get("fid") + ":" + r.get("fentitytypeid") + ":" + r.get("fpermitemid"))
                .sorted().collect(Collectors.toList());
    }
}
