/*
 * Checks the upgrade that rebuilds the belong-org list of adjustment heads from the entities on
 * their data rows and writes the result back to each head's fbelongorg and fentity. The first test
 * covers heads of three years, with and without data rows. The second shows that a head already
 * listed is not listed twice.
 */
package kd.fi.bcm.business.upgrade.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class AdjustBelongOrgUpgradeServiceTest {

    @Test
    void rebuildsTheBelongOrgListOfFy2024OnHeadsOnly() {
        // Heads 11 and 12 take their organisation from their data rows. Head 10 has no data rows,
        // and head 13 belongs to the year with id 200.
        Fixture.seed("{'bcm_fymembertree': [{'id': 200, 'number': 'FY2023'}, {'id': 201, 'number': 'FY2024'}, {'id': 202, 'number': 'FY2025'}],"
                + "'bcm_rptadjust': ["
                + "  {'id': 10, 'year': 201, 'process': 'EJE', 'belongorg': 11, 'entity': 11},"
                + "  {'id': 11, 'year': 201, 'process': 'IRpt'},"
                + "  {'id': 12, 'year': 202, 'process': 'Rpt', 'belongorg': 99, 'entity': 99},"
                + "  {'id': 13, 'year': 200, 'process': 'Rpt'}],"
                + "'bcm_rptadjustdata': [{'id': 20, 'adjust': 11, 'entity': 12}, {'id': 21, 'adjust': 11, 'entity': 12},"
                + "  {'id': 22, 'adjust': 12, 'entity': 13}, {'id': 23, 'adjust': 13, 'entity': 14}],"
                + "'t_bcm_adbelongorglist': [{'fentryid': 900, 'fid': 13, 'fbelongorgid': 77}]}");
        new AdjustBelongOrgUpgradeService().upgrade();

        Map<Long, List<Long>> list = Fixture.rows("t_bcm_adbelongorglist").stream().collect(Collectors.groupingBy(
                r -> ((Number) r.get("fid")).longValue(), Collectors.mapping(r -> ((Number) r.get("fbelongorgid")).longValue(), Collectors.toList())));
        // Head 13's old list row with org 77 is gone and nothing replaces it, so only heads 10 to
        // 12 remain.
        assertEquals(3, list.size());
        assertEquals(List.of(11L), list.get(10L));
        // Two data rows with the same entity 12 give a single list entry.
        assertEquals(List.of(12L), list.get(11L));
        assertEquals(List.of(13L), list.get(12L));
        assertEquals(12L, Fixture.value("t_bcm_rptadjust", 11, "fbelongorg"));
        assertEquals(12L, Fixture.value("t_bcm_rptadjust", 11, "fentity"));
        // The seeded org 99 of head 12 is replaced by entity 13 from its data row.
        assertEquals(13L, Fixture.value("t_bcm_rptadjust", 12, "fbelongorg"));
        // Head 13 gets no organisation and reads 0.
        assertEquals(0L, Fixture.value("t_bcm_rptadjust", 13, "fbelongorg"));
    }

    @Test
    void rebuildsTheListWhenEveryHeadIsProcessLinked() {
        Fixture.seed("{'bcm_fymembertree': [{'id': 201, 'number': 'FY2024'}],"
                + "'bcm_rptadjust': [{'id': 10, 'year': 201, 'process': 'EJE', 'belongorg': 11, 'entity': 11}],"
                + "'t_bcm_adbelongorglist': [{'fentryid': 900, 'fid': 10, 'fbelongorgid': 11}]}");
        new AdjustBelongOrgUpgradeService().upgrade();

        assertEquals(List.of(11L), Fixture.rows("t_bcm_adbelongorglist").stream()
                .map(r -> ((Number) r.get("fbelongorgid")).longValue()).collect(Collectors.toList()));
    }
}
