/*
 * Checks that the belonging-org rebuild job fills t_bcm_adbelongorglist for the model, year,
 * period and scenario passed in its parameter map. Head 1001's orgs are taken from its data rows,
 * while head 1002, with process CADJ, is expected to fall back to its head entity.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.HEAD;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.ROW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.Fixture;

class AdjustBelongOrgUpTaskTest {

    @Test
    void rebuildsTheBelongingOrgsFromTheRowsOrFromTheHeadForAMergeProcess() {
        // Head 1001 has rows for entities 13 and 14, so it gets two entries. Head 1002 has a row
        // for entity 13, but only its head entity 12 is expected for it. Each id list holds the
        // single member that the seed uses.
        Fixture.seed("{" + MODEL + ","
                + "'bcm_rptadjust': [{'id': 1001, " + HEAD + ", 'number': 'ADJ1', 'status': '3', 'entity': 12, 'belongorg': 12},"
                + " {'id': 1002, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'process': 'CADJ', 'number': 'ADJ2', 'status': '3', 'entity': 12, 'belongorg': 12}],"
                + "'bcm_rptadjustdata': [{'id': 2001, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 22, 'dseq': '1'},"
                + " {'id': 2002, 'adjust': 1001, " + ROW + ", 'entity': 14, 'account': 23, 'dseq': '2'},"
                + " {'id': 2003, 'adjust': 1002, " + ROW + ", 'entity': 13, 'account': 22, 'dseq': '1'}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("yearIds", Arrays.asList(61L));
        params.put("periodIds", Arrays.asList(71L));
        params.put("scenarioIds", Arrays.asList(51L));
        AdjustBelongOrgUpTask task = new AdjustBelongOrgUpTask();
        task.execute(RequestContext.get(), params);

        assertEquals(Boolean.TRUE, task.customData().get("success"));
        List<String> orgs = Fixture.rows("t_bcm_adbelongorglist").stream().map(r -> r.get("fid") + ":" + r.get("fbelongorgid")).collect(Collectors.toList());
        // The expected order is ordered by head id and then by org. With a different row order in
        // the fixture, this list comparison would fail even if the set were right.
        assertEquals(Arrays.asList("1001:13", "1001:14", "1002:12"), orgs);
    }
}
