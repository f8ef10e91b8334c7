/*
 * Checks `getOrInitMcData`. For an org without a merge-control row it inserts one, with the org's
 * currency and both merge and calculate status B, and leaves existing rows as they were. A second
 * test shows that an explicit currency overrides the org's own.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.allinone.model.MergeData;

class MergeStatusServiceTest {

    @Test
    void aMissingRecordIsCreatedAsNeedingMergeAndCalculation() {
        // Only C1 starts with a row; the call is made for P1 (12).
        MergeModel.seed("'bcm_mergecontrolstatus': [" + MergeModel.mc(801, "C1", "'flowstatus': 'C', 'calculatestatus': 'C'") + "]");

        MergeStatusService.getInstance().getOrInitMcData(1L, 51L, 61L, 71L, 12L);

        List<Map<String, Object>> rows = Fixture.rows("bcm_mergecontrolstatus");
        // One row seeded plus the one inserted for P1 gives 2. Stored columns carry the f-prefix,
        // as in forgnumber.
        assertEquals(2, rows.size());
        Map<String, Object> p1 = rows.stream().filter(r -> "P1".equals(r.get("forgnumber"))).findFirst().get();
        assertEquals("CNY", p1.get("fcurrencynumber"));
        assertEquals("B", p1.get("fmergestatus"));
        assertEquals("B", p1.get("fcalculatestatus"));
        // The existing C1 row keeps its calculate status C, so the service did not rewrite it.
        assertEquals("C", Fixture.value("bcm_mergecontrolstatus", 801, "fcalculatestatus"));
    }

    @Test
    void theRecordMadeForAManualSummaryCurrencyIsReturned() {
        MergeModel.seed("");

        // C1's own currency is CNY, but passing "USD" creates and returns a record with that
        // currency.
        MergeData data = MergeStatusService.getInstance().getOrInitMcData(1L, 51L, 61L, 71L, 13L, "USD");

        assertEquals("USD", data.getPcData().getString("currencynumber"));
    }
}
