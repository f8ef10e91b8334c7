/*
 * Checks how DataLockHelper resolves lock plans, stages and year scopes from the shared LockData
 * model. It also covers how the helper deletes and synchronizes per-member stage settings. Each
 * test seeds LockData, sometimes with rows added or one literal replaced, then queries the helper
 * or runs an update and reads bcm_datalocksettingentity back.
 */
package kd.fi.bcm.business.dimension.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.YearScopeEnum;

class DataLockHelperTest {

    @Test
    void thePlanOfAPeriodIsTheFirstCoveringItAndGivesTheMembersAStageLocks() {
        Fixture.seed(LockData.seed(""));

        // FY2025 M_M02 lies inside PL1's scope (FY2024 and after, M_M01 and M_M02), so PL1 (901)
        // wins. FY2023 is before that scope and FY2025 M_M03 is outside its periods, so both fall
        // to PL2 (902), which covers every year and period.
        assertEquals(901L, DataLockHelper.getDataLockPlanId(1, 202, 304, 403));
        assertEquals(902L, DataLockHelper.getDataLockPlanId(1, 202, 302, 402));
        assertEquals(902L, DataLockHelper.getDataLockPlanId(1, 202, 304, 404));
        // Stage ST1 (801) in PL1 locks exactly the members whose submit stage is 801: A11 and A2.
        assertEquals(Pair.onePair(901L, new HashSet<>(Arrays.asList("A11", "A2"))),
                DataLockHelper.getStageSetting(1, 202, 303, 402, 801));
        assertEquals(106L, DataLockHelper.getLockDim(1));
        // 2 is the higher dseq of the two seeded plans.
        assertEquals(2, DataLockHelper.getPlanMaxSeq(1, 202));
        Map<String, Long> edit = new HashMap<>();
        edit.put("A11", 801L);
        edit.put("A2", 801L);
        edit.put("A12", 802L);
        // The edit setting maps each member number of PL1 to its edit stage id.
        assertEquals(edit, DataLockHelper.getEditSetting(1, 901));
        assertEquals(802L, DataLockHelper.getSceneEnableStage(1, 202, "ST2").getLong("id"));
    }

    @Test
    void theYearScopeWidensTheConfiguredYearByDisplayOrder() {
        Fixture.seed(LockData.seed(""));

        // Years are displayed in the order FY2023, FY2024, FY2025 (dseq 2, 3, 4). Around FY2024,
        // the before scope adds FY2023, the after scope adds FY2025, and the all scope adds both.
        assertEquals(new HashSet<>(Arrays.asList(302L, 303L)), DataLockHelper.getEffectiveYears(1, 303, YearScopeEnum.BEFOREYEAR));
        assertEquals(new HashSet<>(Arrays.asList(303L, 304L)), DataLockHelper.getEffectiveYears(1, 303, YearScopeEnum.AFTERYEAR));
        assertEquals(new HashSet<>(Arrays.asList(302L, 303L, 304L)), DataLockHelper.getEffectiveYears(1, 303, YearScopeEnum.ALLYEAR));
        assertEquals(new HashSet<>(Arrays.asList(303L)), DataLockHelper.getEffectiveYears(1, 303, YearScopeEnum.CURRENTYEAR));
    }

    @Test
    void aPeriodNoPlanCoversOrAnUnknownMemberHasNoStageSetting() {
        // PL2 is narrowed to FY2023 with scope '0', so FY2025 M_M03 is covered by no plan. The
        // plan id is then 0 and the stage setting null, just as for the unknown year 999.
        Fixture.seed(LockData.seed("").replace("'entryentity': [{'yearscope': '1'}]", "'entryentity': [{'year': 302, 'yearscope': '0'}]"));

        assertEquals(0L, DataLockHelper.getDataLockPlanId(1, 202, 304, 404));
        assertNull(DataLockHelper.getStageSetting(1, 202, 304, 404, 801));
        assertNull(DataLockHelper.getStageSetting(1, 202, 999, 402, 801));
    }

    @Test
    void deleteStageSettingRemovesTheMembersFromEveryPlan() {
        Fixture.seed(LockData.seed(", 't_bcm_datalocksettingentity': [{'fid': 1005, 'fnumber': 'A2', 'fmodelid': 1, 'fplanid': 902}]"));

        // Rows 1002 (A2 in PL1), 1003 (A12) and 1005 (A2 in PL2) are deleted across both plans,
        // leaving 1001 and 1004.
        DataLockHelper.deleteStageSetting(1, new HashSet<>(Arrays.asList("A2", "A12")));

        List<Object> left = Arrays.asList(Fixture.rows("bcm_datalocksettingentity").stream().map(r -> r.get("fid")).toArray());
        assertEquals(Arrays.asList(1001L, 1004L), left);
    }

    @Test
    void synchroStageSettingFillsMissingEditStagesFromTheParentInTheBackground() throws Exception {
        // A1 gets edit stage 801 in PL1 and A12's edit stage is cleared to 0. Synchronization
        // therefore has one gap to fill in PL1 and missing children to add in PL2.
        Fixture.seed(LockData.seed(", 't_bcm_datalocksettingentity': [{'fid': 1005, 'fnumber': 'A1', 'fmodelid': 1, 'fplanid': 901, 'feditstageid': 801}]")
                .replace("'number': 'A12', 'model': 1, 'plan': 901, 'submitstage': 802, 'editstage': 802",
                        "'number': 'A12', 'model': 1, 'plan': 901, 'submitstage': 802, 'editstage': 0"));

        DataLockHelper.synchroStageSetting(1);

        // Synchronization finishes in the background, so the test polls for up to 40 seconds until
        // the five seeded rows grow to seven. It then waits once more so the last updates can
        // land.
        long until = System.currentTimeMillis() + 40_000L;
        while (Fixture.rows("bcm_datalocksettingentity").size() < 7 && System.currentTimeMillis() < until) {
            Thread.sleep(500L);
        }
        Thread.sleep(500L);
        // A12 takes 801 from its parent A1 in PL1. PL2 gains rows for A11 and A12 carrying A1's
        // edit stage 802, which makes the seven rows.
        assertEquals(801L, Fixture.value("bcm_datalocksettingentity", 1003, "feditstageid"));
        Map<String, Object> byNumber = new HashMap<>();
        Fixture.rows("bcm_datalocksettingentity").stream().filter(r -> Long.valueOf(902L).equals(r.get("fplanid")))
                .forEach(r -> byNumber.put((String) r.get("fnumber"), r.get("feditstageid")));
        Map<String, Object> expected = new HashMap<>();
        expected.put("A1", 802L);
        expected.put("A11", 802L);
        expected.put("A12", 802L);
        assertEquals(expected, byNumber);
    }
}
