/*
 * Checks that the log-clearing job deletes progress and operation-log rows whose time lies more
 * than two months back and keeps newer ones.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.Fixture;

class AdjustOlapLogClearTaskTest {

    @Test
    void deletesProgressAndOperationLogsOlderThanTwoMonths() {
        // The two stamps sit one day on either side of the two-month mark, so the test does not
        // depend on the exact cutoff time. The T of ISO format is replaced by a space to give the
        // stored timestamp form.
        String old = LocalDateTime.now().minusMonths(2).minusDays(1).toString().replace('T', ' ');
        String recent = LocalDateTime.now().minusMonths(2).plusDays(1).toString().replace('T', ' ');
        Fixture.seed("{'bcm_adjustprogressentity': [{'id': 1, 'begintime': '" + old + "'}, {'id': 2, 'begintime': '" + recent + "'}],"
                + "'bcm_adjustoper_log': [{'id': 3, 'optime': '" + old + "'}, {'id': 4, 'optime': '" + recent + "'}]}");
        Map<String, Object> params = new HashMap<>();
        new AdjustOlapLogClearTask().execute(RequestContext.get(), params);

        assertEquals(List.of(2L), ids("bcm_adjustprogressentity"));
        assertEquals(List.of(4L), ids("bcm_adjustoper_log"));
    }

    /**
     * Lists the fid column of every row left in the given entity.
     */
    private static List<Object> ids(String entity) {
        return Fixture.rows(entity).stream().map(r -> r.get("fid")).collect(Collectors.toList());
    }
}
