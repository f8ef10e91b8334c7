/*
 * Checks that `batchGetMcStatus` returns one status per requested org id: each status is read from
 * that org's merge-control row, and an org without a row falls back to needing a merge.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.allinone.model.McStatus;

class MergeStatusHelperTest {

    @Test
    void statusesAreReadFromEachOrgsRecordAndDefaultToNeeded() {
        // C1 has flow C, calculate C and archive D, and C2 only has calculate E. P1 (12) gets no
        // row at all.
        MergeModel.seed("'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'flowstatus': 'C', 'calculatestatus': 'C', 'archivestatus': 'D'")
                + "," + MergeModel.mc(802, "C2", "'calculatestatus': 'E'") + "]");

        Map<Long, McStatus> statuses = MergeStatusHelper.batchGetMcStatus(1L, 51L, 61L, 71L, Arrays.asList(12L, 13L, 14L));

        assertTrue(statuses.get(13L).getFlow().isSubmit());
        assertTrue(statuses.get(13L).getArchive().isArchive());
        assertFalse(statuses.get(14L).getCalculate().isSuccess());
        // An unknown code such as E is not treated as success but is still returned as the raw
        // status.
        assertEquals("E", statuses.get(14L).getCalculate().getStatus());
        // P1 has no stored row, yet the map still holds an entry for it whose merge status reports
        // needed.
        assertTrue(statuses.get(12L).getMergeStatus().isNeeded());
    }
}
