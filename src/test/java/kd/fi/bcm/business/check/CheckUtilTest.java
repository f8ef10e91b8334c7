/*
 * Exercises check-record unaudit and template lookups against seeded fixture rows. Each test seeds
 * the shared CheckData model plus one adjustment, calls a single CheckUtil entry point, and reads
 * the stored rows back through Fixture. The seed puts record CR1 in the eliminated state so that
 * unAuditBatch has something to reverse. The adjustment's source type then decides whether the
 * record is reset or locked.
 */
package kd.fi.bcm.business.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.Pair;

class CheckUtilTest {

    /** CR1 eliminated (status 2), its line 1101 linked to group 1 of adjustment ADJ1 of the given source type. */
    private static void seed(String sourcetype) {
        seed(sourcetype, CheckData.MODEL);
    }

    private static void seed(String sourcetype, String model) {
        Fixture.seed("{" + model.replace("'status': 1, 'isautoelim': '1'", "'status': 2, 'isautoelim': '2'")
                + ",'bcm_rptadjust': [{'id': 2001, 'number': 'ADJ1', 'model': 1, 'scenario': 51, 'year': 32, 'period': 42, 'sourcetype': '" + sourcetype + "'}],"
                + "'bcm_rptadjustdata': [{'id': 2101, 'adjust': 2001, 'model': 1, 'groupnum': '1'}],"
                + "'bcm_linkadjust_mapping': [{'id': 2201, 'model': 1, 'elim': 2001, 'elimentry': 2101, 'biztype': '1', 'linkid': 1101}]}");
    }

    @Test
    void unAuditDeletesTheAutomaticEliminationAndResetsTheRecord() {
        seed("0");
        // The list must be mutable, because the locked-record test expects unAuditBatch to remove
        // locked ids from it, and an immutable singleton list would refuse that.
        List<Long> ids = new ArrayList<>(Collections.singletonList(1001L));

        // Model 1, scenario 51, year 32 and period 42 match the period the seed gives adjustment
        // ADJ1.
        Map<String, Pair<Set<Long>, String>> locks = CheckUtil.unAuditBatch(ids, "bcm_checkrecord", new CheckParam(1L, 51L, 32L, 42L, 12L));

        assertTrue(locks.isEmpty());
        assertEquals(0, Fixture.value("t_bcm_checkrecord", 1001L, "fstatus"));
        assertEquals("1", Fixture.value("t_bcm_checkrecord", 1001L, "fisautoelim"));
        assertTrue(Fixture.rows("bcm_rptadjustdata").isEmpty());
    }

    @Test
    void aManualAdjustmentLocksTheRecord() {
        seed("1");
        List<Long> ids = new ArrayList<>(Collections.singletonList(1001L));

        Map<String, Pair<Set<Long>, String>> locks = CheckUtil.unAuditBatch(ids, "bcm_checkrecord", new CheckParam(1L, 51L, 32L, 42L, 12L));

        // With source type 1 the record stays at status 2. It is reported under the key
        // adjustunautolock, paired with the number of the adjustment that holds it.
        assertEquals(Collections.singleton(1001L), locks.get("adjustunautolock").p1);
        assertEquals("ADJ1", locks.get("adjustunautolock").p2);
        assertTrue(ids.isEmpty());
        assertEquals(2, Fixture.value("t_bcm_checkrecord", 1001L, "fstatus"));
    }

    @Test
    void templatesAreDispensedToTheCoveredCompaniesAndInEffectFromTheirStart() {
        // T1 in effect from M_M09
        seed("0", CheckData.MODEL.replace("'effectiveperiod': 42", "'effectiveperiod': 43"));

        assertEquals(Collections.singleton(501L), CheckUtil.queryDispensedTmpls(1L, 51L, null, "CAT1", Collections.singleton("C2")));
        assertTrue(CheckUtil.queryDispensedTmpls(1L, 51L, null, "OTHER", Collections.singleton("C2")).isEmpty());
        // The effective period was moved to 43, so the template is not yet in effect in period 42
        // but is in effect in 43.
        assertTrue(CheckUtil.queryEffectiveTmpls(1L, 32L, 42L, Collections.singleton(501L)).isEmpty());
        assertEquals(Collections.singleton(501L), CheckUtil.queryEffectiveTmpls(1L, 32L, 43L, Collections.singleton(501L)));
    }
}
