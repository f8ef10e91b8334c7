/*
 * Tests the query helper that finds adjustment heads and rows by model, scenario, year, period and
 * organisation. Each test seeds the same member trees and six heads with their rows, then calls
 * one helper method. It compares the head ids, org numbers or batches returned against sets traced
 * by hand from the data. Permission, merge-structure and quote-scene cases add tables to the seed.
 * Tests that change the current user or a system property restore it in finally.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.common.Pair;

class AdjustQueryServiceHelperTest {

    /** Model M1: Entity > P1 (C1, C2), P2 (C3); scenarios S1, S2; FY2024; M01, M02; processes IRpt and EJE. */
    private static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_dimension': ["
            + " {'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree', 'fieldmapped': 'entity', 'dseq': 1},"
            + " {'id': 102, 'number': 'Account', 'model': 1, 'membermodel': 'bcm_accountmembertree', 'fieldmapped': 'account', 'dseq': 2},"
            + " {'id': 104, 'number': 'Process', 'model': 1, 'membermodel': 'bcm_processmembertree', 'fieldmapped': 'process', 'dseq': 3},"
            + " {'id': 105, 'number': 'Scenario', 'model': 1, 'membermodel': 'bcm_scenemembertree', 'fieldmapped': 'scenario', 'dseq': 4},"
            + " {'id': 106, 'number': 'Year', 'model': 1, 'membermodel': 'bcm_fymembertree', 'fieldmapped': 'year', 'dseq': 5},"
            + " {'id': 107, 'number': 'Period', 'model': 1, 'membermodel': 'bcm_periodmembertree', 'fieldmapped': 'period', 'dseq': 6}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
            + " {'id': 12, 'number': 'P1', 'model': 1, 'dimension': 101, 'parent': 11},"
            + " {'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true},"
            + " {'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true},"
            + " {'id': 15, 'number': 'P2', 'model': 1, 'dimension': 101, 'parent': 11},"
            + " {'id': 16, 'number': 'C3', 'model': 1, 'dimension': 101, 'parent': 15, 'isleaf': true}],"
            + "'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102},"
            + " {'id': 22, 'number': 'A100', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true}],"
            + "'bcm_processmembertree': [{'id': 41, 'number': 'Process', 'model': 1, 'dimension': 104},"
            + " {'id': 42, 'number': 'IRpt', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true},"
            + " {'id': 43, 'number': 'EJE', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}],"
            + "'bcm_scenemembertree': [{'id': 50, 'number': 'Scenario', 'model': 1, 'dimension': 105},"
            + " {'id': 51, 'number': 'S1', 'model': 1, 'dimension': 105, 'parent': 50, 'isleaf': true},"
            + " {'id': 52, 'number': 'S2', 'model': 1, 'dimension': 105, 'parent': 50, 'isleaf': true}],"
            + "'bcm_fymembertree': [{'id': 60, 'number': 'Year', 'model': 1, 'dimension': 106},"
            + " {'id': 61, 'number': 'FY2024', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true}],"
            + "'bcm_periodmembertree': [{'id': 70, 'number': 'Period', 'model': 1, 'dimension': 107},"
            + " {'id': 71, 'number': 'M01', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true, 'expmonth': 1, 'expday': 31},"
            + " {'id': 72, 'number': 'M02', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true, 'expmonth': 2, 'expday': 29}],";

    /**
     * Heads get model 1, scenario S1 (51), year FY2024 (61) and sourcetype '1' here; period,
     * entity, process and status are set per head in ADJUSTS.
     */
    private static final String HEAD = "'model': 1, 'scenario': 51, 'year': 61, 'sourcetype': '1'";
    /**
     * Rows get the account A100 (22) here; period, entity, process id and olap org are set per
     * row.
     */
    private static final String ROW = "'model': 1, 'scenario': 51, 'year': 61, 'account': 22, 'isdefaultcurrency': true";

    /** EJE rows (olap org P1_C1, P1_C2) belong to their head's org P1; IRpt rows to their own org. ADJ-4 is of M02; ADJ-6 is of template catalog 501. */
    private static final String ADJUSTS = "'bcm_rptadjust': ["
            + " {'id': 1001, 'number': 'ADJ-1', " + HEAD + ", 'period': 71, 'entity': 12, 'process': 'EJE', 'status': '2'},"
            + " {'id': 1002, 'number': 'ADJ-2', " + HEAD + ", 'period': 71, 'entity': 13, 'process': 'IRpt', 'status': '1'},"
            + " {'id': 1003, 'number': 'ADJ-3', " + HEAD + ", 'period': 71, 'entity': 16, 'process': 'IRpt', 'status': '2'},"
            + " {'id': 1004, 'number': 'ADJ-4', " + HEAD + ", 'period': 72, 'entity': 13, 'process': 'IRpt', 'status': '2'},"
            + " {'id': 1005, 'number': 'ADJ-5', " + HEAD + ", 'period': 71, 'entity': 14, 'process': 'IRpt', 'status': '1'},"
            + " {'id': 1006, 'number': 'ADJ-6', " + HEAD + ", 'period': 71, 'entity': 13, 'process': 'IRpt', 'status': '1', 'templatecatalog': 501}],"
            + "'bcm_rptadjustdata': ["
            + " {'id': 2001, 'adjust': 1001, " + ROW + ", 'period': 71, 'entity': 13, 'process': 43, 'olaporg': 'P1_C1', 'debit': 100, 'showseq': 1},"
            + " {'id': 2002, 'adjust': 1001, " + ROW + ", 'period': 71, 'entity': 14, 'process': 43, 'olaporg': 'P1_C2', 'credit': 100, 'showseq': 2},"
            + " {'id': 2003, 'adjust': 1002, " + ROW + ", 'period': 71, 'entity': 13, 'process': 42, 'olaporg': 'C1', 'debit': 5, 'showseq': 1},"
            + " {'id': 2004, 'adjust': 1003, " + ROW + ", 'period': 71, 'entity': 16, 'process': 42, 'olaporg': 'C3', 'debit': 7, 'showseq': 1},"
            + " {'id': 2005, 'adjust': 1004, " + ROW + ", 'period': 72, 'entity': 13, 'process': 42, 'olaporg': 'C1', 'debit': 9, 'showseq': 1},"
            + " {'id': 2006, 'adjust': 1005, " + ROW + ", 'period': 71, 'entity': 14, 'process': 42, 'olaporg': 'C2', 'debit': 3, 'showseq': 1},"
            + " {'id': 2007, 'adjust': 1006, " + ROW + ", 'period': 71, 'entity': 13, 'process': 42, 'olaporg': 'C1', 'debit': 2, 'showseq': 1}]";

    /**
     * Results are keyed by year number and period number joined with an underscore, and the single
     * pair (61, 71) asked for in exportP1 gives this key.
     */
    private static final String KEY = "FY2024_M01";

    /** The export of P1 and all below it (range 90) in S1, FY2024 M01, with number and status of the heads. */
    private static QueryAdjustResult exportP1() {
        QueryOrgRange range = new QueryOrgRange(false, Collections.singletonList(Pair.onePair(12L, 90)));
        return AdjustQueryServiceHelper.queryDataForExport(new QueryAdjustParam(1L, range, 51L,
                Collections.singletonList(Pair.onePair(61L, 71L)), true, null, Arrays.asList("number", "status"), null,
                Arrays.asList("debit", "credit"), false));
    }

    @Test
    void queryDataForExportGathersTheHeadsAndRowsOfTheOrgRange() {
        Fixture.seed("{" + MODEL + ADJUSTS + "}");

        QueryAdjustResult result = exportP1();

        assertEquals(Collections.emptyMap(), result.getErrorLogs());
        // ADJ-3 is left out because its org C3 sits under P2, and ADJ-4 because it is in M02 (72).
        // ADJ-2, ADJ-5 and ADJ-6 lie on C1 or C2 under P1.
        assertEquals(new HashSet<>(Arrays.asList(1001L, 1002L, 1005L, 1006L)), result.getAdjustPkSet(KEY));
        // ADJ-1 is an EJE head on P1 whose rows sit on C1 and C2, yet its belong org is P1, while
        // ADJ-2 is IRpt and keeps its own org C1.
        assertEquals(Collections.singleton("P1"), result.getBelongOrgs(KEY, 1001L));
        assertEquals(Collections.singleton("C1"), result.getBelongOrgs(KEY, 1002L));
        Set<Long> rows = new HashSet<>();
        // The DataSet is opened in try-with-resources so it is closed once read.
        try (DataSet ds = result.getEntryDataSet(KEY)) {
            ds.forEachRemaining(row -> rows.add(row.getLong("id")));
        }
        // Only the rows of the four selected heads come back: 2004 (ADJ-3) and 2005 (ADJ-4) drop
        // out with their heads.
        assertEquals(new HashSet<>(Arrays.asList(2001L, 2002L, 2003L, 2006L, 2007L)), rows);
    }

    @Test
    void rowsOfAMergeRelatedProcessBelongToTheHeadsOrg() {
        Fixture.seed("{" + MODEL + ADJUSTS + "}");
        Set<Long> orgs = new HashSet<>(Arrays.asList(12L, 13L, 16L));

        // Org 12 gets ADJ-1 although that head's rows are on 13 and 14. ADJ-5 on org 14 is missing
        // because 14 is not in the set, and ADJ-4 is missing because it is in M02.
        Map<Long, Set<Object>> byOrg = AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg(1, 51, 61, 71, orgs, null);
        // Same scope with a status '2' filter: ADJ-1 and ADJ-3 match, while ADJ-4, also status
        // '2', is in M02 and so stays out.
        Set<Long> audited = AdjustQueryServiceHelper.queryAdjustIdsFast(1, 51, 61, 71, orgs,
                new ArrayList<>(Collections.singletonList(new QFilter("status", "=", "2"))), null);

        Map<Long, Set<Object>> expected = new HashMap<>();
        expected.put(12L, Collections.singleton(1001L));
        expected.put(13L, new HashSet<>(Arrays.asList(1002L, 1006L)));
        expected.put(16L, Collections.singleton(1003L));
        assertEquals(expected, byOrg);
        assertEquals(new HashSet<>(Arrays.asList(1001L, 1003L)), audited);
    }

    @Test
    void aNonAdministratorGetsOnlyOrgsHeMayReadAndHeadsHisClassesAllow() {
        // User 7 reads P1 and writes C1 but has no right on C2; class PC1, granting user 7 nothing, is set on ADJ-2 and on
        // template catalog 501 (ADJ-6's).
        Fixture.seed("{" + MODEL + ADJUSTS + ","
                + "'bcm_memberperm': [{'id': 1, 'model': 1, 'dimension': 101, 'memberid': 12, 'userid': 7, 'permtype': '2'},"
                + " {'id': 2, 'model': 1, 'dimension': 101, 'memberid': 13, 'userid': 7, 'permtype': '3'},"
                + " {'id': 3, 'model': 1, 'dimension': 101, 'memberid': 14, 'userid': 7, 'permtype': '1'}],"
                + "'bcm_permclass': [{'id': 301, 'number': 'PC1', 'model': 1, 'entryentity': [{'user': 8, 'perm': '3'}]}],"
                + "'bcm_permclass_entity': [{'id': 1, 'model': 1, 'entityname': 'bcm_rptadjust', 'entityid': 1002, 'permclass': 301},"
                + " {'id': 2, 'model': 1, 'entityname': 'bcm_templatecatalog', 'entityid': 501, 'permclass': 301}]}");
        RequestContext.get().setCurrUserId(7L);
        try {
            QueryAdjustResult result = exportP1();

            assertEquals(Collections.emptyMap(), result.getErrorLogs());
            // Only ADJ-1 on P1 remains. ADJ-2 is barred by PC1 on the head, ADJ-6 by PC1 on its
            // template catalog, and ADJ-5 by the user's lack of right on its org C2. PC1 lists
            // user 8 alone, so user 7 has no grant under it.
            assertEquals(Collections.singleton(1001L), result.getAdjustPkSet(KEY));
        } finally {
            // Resets the current user so later tests run as user 1 again.
            RequestContext.get().setCurrUserId(1L);
        }
    }

    @Test
    void orgsNotYetInTheMergeStructureOfThePeriodAreLeftOut() {
        // C2 joins P1 on 2024-02-01, after M01 ends.
        Fixture.seed("{" + MODEL + ADJUSTS + ","
                + "'bcm_entityversion': [{'id': 1, 'model': 1, 'org': 14, 'effectivedate': '2024-02-01'}]}");

        QueryAdjustResult result = exportP1();

        // ADJ-5 on C2 drops out, while ADJ-1, whose head org is P1, stays although its row 2002 is
        // on C2.
        assertEquals(new HashSet<>(Arrays.asList(1001L, 1002L, 1006L)), result.getAdjustPkSet(KEY));
    }

    @Test
    void aQuoteSceneReadsOrgsWithoutTheirOwnVersionFromItsSourceScene() {
        // S2 quotes S1; C1 opened its own version in S2 for FY2024 M01 and has no adjustment there.
        Fixture.seed("{" + MODEL.replace("'number': 'S2',", "'number': 'S2', 'isversioned': true, 'scenequote': 51,") + ADJUSTS + ","
                + "'bcm_versionedorg': [{'id': 1, 'model': 1, 'scenario': 52, 'year': 61, 'period': 71, 'org': 13}]}");

        // The scope holds P1 and C1, asked for in S2 (52).
        Set<String> orgs = AdjustQueryServiceHelper.queryAdjustExistOrgSet(1, 52, 61, 71, new HashSet<>(Arrays.asList(12L, 13L)), null);

        // P1 has no own version in S2, so its data comes from S1, where ADJ-1 lies on P1 in M01.
        // C1's own version in S2 holds nothing, so C1 is absent even though S1 has ADJ-2 on it.
        // The result holds org numbers, not ids.
        assertEquals(Collections.singleton("P1"), orgs);
    }

    @Test
    void aQuoteSceneWithNoOrgsInScopeFindsNoAdjustments() {
        // S1 quotes S2; the scope (for example a user's readable orgs) holds no org.
        Fixture.seed("{" + MODEL.replace("'number': 'S1',", "'number': 'S1', 'isversioned': true, 'scenequote': 52,") + ADJUSTS + "}");

        // An empty set, not null, is passed as the scope.
        Set<String> orgs = AdjustQueryServiceHelper.queryAdjustExistOrgSet(1, 51, 61, 71, new HashSet<>(), null);

        // Every head in the data sits in S1 with an org, yet the empty scope yields an empty set.
        assertEquals(Collections.emptySet(), orgs);
    }

    @Test
    void batchesKeepTheirEntriesUnderTheLimit() {
        Fixture.seed("{" + MODEL + ADJUSTS + "}");
        List<Long> ids = Arrays.asList(1001L, 1002L, 1003L, 1004L, 1005L, 1006L);
        // The system property lowers the per-batch entry limit to 2 for this test, and it is
        // cleared in finally so other tests keep the default.
        System.setProperty("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultEntryLimit", "2");
        try {
            // With true, heads are grouped so a batch's rows stay within the limit. ADJ-1 brings
            // two rows and so fills a batch alone, while the one-row heads may pair up.
            List<List<Long>> batches = AdjustQueryServiceHelper.batchHandlerAdjustDataList(ids, true);

            Set<Long> all = new HashSet<>();
            for (List<Long> batch : batches) {
                all.addAll(batch);
                // ADJ-1 has two rows, every other head one.
                assertTrue(batch.size() == 1 || batch.size() == 2 && !batch.contains(1001L), batch.toString());
            }
            assertEquals(new HashSet<>(ids), all);
            // With false no splitting happens: one batch holds all six ids in their given order.
            assertEquals(Collections.singletonList(ids), AdjustQueryServiceHelper.batchHandlerAdjustDataList(ids, false));
        } finally {
            System.clearProperty("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultEntryLimit");
        }
    }
}
