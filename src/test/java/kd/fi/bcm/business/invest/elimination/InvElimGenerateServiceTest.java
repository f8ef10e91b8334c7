/*
 * Checks that the investment-elimination generator books one balanced adjustment entry for merge
 * node G from a seeded equity template. It also checks that running it again replaces that entry,
 * and that with period control on it books nothing for a user without a right on G. Every test
 * builds the same base rows through seed, sometimes with extra rows in front. It then builds the
 * service with ids that match the seeded model, scenario, year, period and merge org (1, 51, 61,
 * 71, 12) and reads the written rows back from the fixture tables.
 */
package kd.fi.bcm.business.invest.elimination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.invest.InvestModel;
import kd.fi.bcm.common.Pair;

class InvElimGenerateServiceTest {

    /** G holds A by change type NEW; template T1 (given to G) credits 1511 with 100 and balances on 4001. */
    private static void seed() {
        // Delegates with no extra rows, so every test starts from one shared base data set.
        seed("");
    }

    /**
     * The extra rows are put in front of the base set, so a non-empty argument must end with a
     * comma to keep the seed text one valid list of tables.
     */
    private static void seed(String rows) {
        InvestModel.seed(rows
                + "'bcm_invchangetype': [{'id': 501, 'number': 'NEW', 'name': 'New', 'model': 1}],"
                + "'bcm_invrelatype': [{'id': 801, 'model': 1, 'number': 'NEW', 'name': 'New', 'categorized': '2', "
                + "'isuse': true}],"
                + "'bcm_dynamicstockratio': [{'id': 901, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'merge': 12, "
                + "'shareholder': 41, 'investeecompany': 13, 'invchangetype': 501, 'level': 2, 'sharescale': 80}],"
                + "'bcm_invelimtemplate': [{'id': 701, 'model': 1, 'billno': 'T1', 'name': 'Equity elimination', "
                + "'billstatus': 'C', 'invrelatypebase': 801, 'process': 82, 'scenarios': [{'scenariomeb': 51, "
                + "'scenarioscope': '10', 'isexcept': '0'}], 'invelimtplentry': [{'account': 22, 'dc': 1, "
                + "'ruleexpression': '100', 'changetype': 91, 'iccompanyid': 1000000000000000002}, {'account': 23, 'dc': 0, "
                + "'isbalance': true, 'changetype': 91, 'iccompanyid': 1000000000000000002}]}],"
                + "'bcm_invelimtplassign': [{'id': 711, 'model': 1, 'templatenumber': 'T1', 'entity': 12, 'range': '10'}]");
    }

    // The template's lines are booked on the invested company under the merge node, balanced
    @Test
    void templateLinesAreBookedForTheOrgsRelations() {
        seed();

        // The ratio row 901 links shareholder 41 to investee 13 under merge 12 for exactly these
        // scenario, year and period ids, so it is the one relation the template applies to.
        Pair<Integer, String> result = new InvElimGenerateService(1L, 51L, 61L, 71L, 12L, 0L, false).generate();

        // The first part of the result is expected to be 1 for the single seeded relation.
        assertEquals(1, result.p1.intValue());
        List<Map<String, Object>> rows = Fixture.rows("bcm_rptadjustdata");
        assertEquals(2, rows.size());
        // The credit line takes account 22 and the template's constant expression 100. It is
        // booked on investee 13, with shareholder 41 as internal company, and its folaporg text
        // joins G and A with an underscore.
        Map<String, Object> credit = rows.stream().filter(r -> ((Number) r.get("faccountid")).longValue() == 22L).findFirst().get();
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) credit.get("fcredit")));
        assertEquals(13L, ((Number) credit.get("forgid")).longValue());
        assertEquals(41L, ((Number) credit.get("finternalcompanyid")).longValue());
        assertEquals("G_A", credit.get("folaporg"));
        // Account 23 is the balancing line, so its debit must equal the 100 credited above.
        Map<String, Object> balance = rows.stream().filter(r -> ((Number) r.get("faccountid")).longValue() == 23L).findFirst().get();
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) balance.get("fdebit")));
    }

    // Generating again replaces the generated entry instead of adding one
    @Test
    void generatingAgainReplacesTheOldEntry() {
        seed();

        // Two runs with identical arguments must leave one header in bcm_rptadjust with its two
        // lines, not two headers and four lines.
        new InvElimGenerateService(1L, 51L, 61L, 71L, 12L, 0L, false).generate();
        new InvElimGenerateService(1L, 51L, 61L, 71L, 12L, 0L, false).generate();

        assertEquals(1, Fixture.rows("bcm_rptadjust").size());
        assertEquals(2, Fixture.rows("bcm_rptadjustdata").size());
    }

    // With period control (CM012): the orgs open for entries are those of G's range the user has a right on;
    // the template's merge process (EJE) needs G itself open
    @Test
    void aMergeOrgTheUserHasNoRightOnGetsNoEntry() {
        // CM012 turns period control on, and both G (12) and A (13) have open entry status. User 7
        // has a member permission row only for 13, so for that user G's period does not count as
        // open.
        seed("'epbs_preset_param': [{'id': 9001, 'number': 'CM012', 'isolate': true, 'defaultparams': '{\\\"params\\\": \\\"1\\\"}'}],"
                + "'bcm_periodsetting': [{'id': 1101, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'entrystatus': true},"
                + " {'id': 1102, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 13, 'entrystatus': true}],"
                + "'bcm_memberperm': [{'id': 1, 'model': 1, 'dimension': 101, 'memberid': 13, 'userid': 7, 'permtype': '3'}],");
        // The current user is switched to 7 so the permission row applies, and the finally block
        // restores user 1 even if an assertion fails, so later code runs as before.
        RequestContext.get().setCurrUserId(7L);
        try {
            Pair<Integer, String> result = new InvElimGenerateService(1L, 51L, 61L, 71L, 12L, 0L, false).generate();

            assertEquals(0, Fixture.rows("bcm_rptadjustdata").size());
            // The service's message is passed as the assertion text, so a failing run shows what
            // was reported.
            assertTrue(result.p2.contains("组织G期间未开启"), result.p2);
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
        // Back as user 1, the same call is expected to write both lines, which ties the empty
        // result above to user 7's rights rather than to the seeded period rows.
        new InvElimGenerateService(1L, 51L, 61L, 71L, 12L, 0L, false).generate();
        assertEquals(2, Fixture.rows("bcm_rptadjustdata").size());
    }
}
