/*
 * Checks how StageServiceHelper reads the data-lock plan and stages of a period from the LockData
 * fixture. getDataLockPlanInfo pairs a plan id with Tuples of stage id, stage index and name,
 * listing only stages its settings submit in. Year 304 maps to plan 901 with stages 801 and 802,
 * and year 302 maps to plan 902 with 802 only.
 */
package kd.fi.bcm.business.dimension.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

class StageServiceHelperTest {

    @Test
    void thePlanOfAPeriodListsTheStagesItsSettingsSubmitIn() {
        Fixture.seed(LockData.seed(""));

        assertEquals(Pair.onePair(901L, Arrays.asList(Tuple.create(801L, "1", "Report stage"), Tuple.create(802L, "2", "Merge stage"))),
                StageServiceHelper.getDataLockPlanInfo(1L, 202L, 304L, 402L));
        assertEquals(Pair.onePair(902L, Arrays.asList(Tuple.create(802L, "2", "Merge stage"))),
                StageServiceHelper.getDataLockPlanInfo(1L, 202L, 302L, 402L));
        assertEquals(Arrays.asList(Tuple.create(801L, "1", "ST1"), Tuple.create(802L, "2", "ST2")),
                StageServiceHelper.getDataLockStageItem(1L, 202L));
        assertEquals(Pair.onePair("ST2", "Merge stage"), StageServiceHelper.getModelDataLockStageInfoMap(1L, 202L).get("2"));
        assertEquals("ST1", StageServiceHelper.getStageById(801L).getString("number"));
        assertTrue(StageServiceHelper.isExistLockPlan(1L, 202L, 304L, 404L));
        assertFalse(StageServiceHelper.isLockArchive(1L, 202L, 304L, 402L));
    }

    @Test
    void aPlanWithoutSettingsIsNoLockPlan() {
        // Moves plan 902's setting to plan 901. Plan 902 is still found for the period but has no
        // settings, so its stage list is empty and isExistLockPlan is false.
        Fixture.seed(LockData.seed("").replace("'plan': 902,", "'plan': 901,"));

        assertEquals(Pair.onePair(902L, Arrays.asList()), StageServiceHelper.getDataLockPlanInfo(1L, 202L, 302L, 402L));
        assertFalse(StageServiceHelper.isExistLockPlan(1L, 202L, 302L, 402L));
    }
}
