/*
 * Checks InvestServiceHelper's equity queries against one small model: which orgs are effective
 * under a merge node, the controlling holder at a period end, how relative year and period words
 * resolve, dynamic share ratios, investment change records and change types, formula rewriting,
 * parameter checks, and copying a node's invest data to another period. Each test seeds MODEL plus
 * its own rows and then calls static helper methods with ids from that model. Members are passed
 * by id: model 1, scenario 51, years 61 and 62, periods 71 to 73, and entity G as 12.
 */
package kd.fi.bcm.business.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.enums.ReportTypeEnum;

class InvestServiceHelperTest {

    /**
     * Model M1: Entity > G > A > B and G > C (C also shared under A); scenario Actual applies to M_M01..M_M03;
     * FY2024, FY2025; intercompany members G, A, X; account 1511; change type CT01.
     */
    private static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'shortnumber': 'E', 'model': 1, 'membermodel': 'bcm_entitymembertree'},"
            + " {'id': 102, 'number': 'Account', 'shortnumber': 'A', 'model': 1, 'membermodel': 'bcm_accountmembertree'},"
            + " {'id': 105, 'number': 'Scenario', 'shortnumber': 'S', 'model': 1, 'membermodel': 'bcm_scenemembertree'},"
            + " {'id': 106, 'number': 'Year', 'shortnumber': 'Y', 'model': 1, 'membermodel': 'bcm_fymembertree'},"
            + " {'id': 107, 'number': 'Period', 'shortnumber': 'P', 'model': 1, 'membermodel': 'bcm_periodmembertree'},"
            + " {'id': 108, 'number': 'ChangeType', 'shortnumber': 'CT', 'model': 1, 'membermodel': 'bcm_changetypemembertree'},"
            + " {'id': 109, 'number': 'InternalCompany', 'shortnumber': 'I', 'model': 1, 'membermodel': 'bcm_icmembertree'}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
            + " {'id': 12, 'number': 'G', 'model': 1, 'dimension': 101, 'parent': 11},"
            + " {'id': 13, 'number': 'A', 'model': 1, 'dimension': 101, 'parent': 12},"
            + " {'id': 14, 'number': 'B', 'model': 1, 'dimension': 101, 'parent': 13, 'isleaf': true},"
            + " {'id': 15, 'number': 'C', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true},"
            + " {'id': 16, 'number': 'C', 'model': 1, 'dimension': 101, 'parent': 13, 'isleaf': true, 'storagetype': '3', 'copyfrom': 15}],"
            + "'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102},"
            + " {'id': 22, 'number': '1511', 'name': 'LT equity investment', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true}],"
            + "'bcm_scenemembertree': [{'id': 50, 'number': 'Scenario', 'model': 1, 'dimension': 105},"
            + " {'id': 51, 'number': 'Actual', 'model': 1, 'dimension': 105, 'parent': 50, 'isleaf': true,"
            + "  'applyperiod': [{'fbasedataid': 71}, {'fbasedataid': 72}, {'fbasedataid': 73}]}],"
            + "'bcm_fymembertree': [{'id': 60, 'number': 'Year', 'model': 1, 'dimension': 106},"
            + " {'id': 61, 'number': 'FY2024', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true, 'dseq': 1},"
            + " {'id': 62, 'number': 'FY2025', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true, 'dseq': 2}],"
            + "'bcm_periodmembertree': [{'id': 70, 'number': 'Period', 'model': 1, 'dimension': 107},"
            + " {'id': 71, 'number': 'M_M01', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true, 'dseq': 1, 'effmonth': 1, 'effday': 1, 'expmonth': 1, 'expday': 31},"
            + " {'id': 72, 'number': 'M_M02', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true, 'dseq': 2, 'effmonth': 2, 'effday': 1, 'expmonth': 2, 'expday': 29},"
            + " {'id': 73, 'number': 'M_M03', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true, 'dseq': 3, 'effmonth': 3, 'effday': 1, 'expmonth': 3, 'expday': 31}],"
            + "'bcm_changetypemembertree': [{'id': 90, 'number': 'ChangeType', 'model': 1, 'dimension': 108},"
            + " {'id': 91, 'number': 'CT01', 'name': 'Opening', 'model': 1, 'dimension': 108, 'parent': 90, 'isleaf': true}],"
            + "'bcm_icmembertree': [{'id': 40, 'number': 'InternalCompany', 'model': 1, 'dimension': 109},"
            + " {'id': 41, 'number': 'G', 'model': 1, 'dimension': 109, 'parent': 40, 'isleaf': true},"
            + " {'id': 42, 'number': 'A', 'model': 1, 'dimension': 109, 'parent': 40, 'isleaf': true},"
            + " {'id': 43, 'number': 'X', 'model': 1, 'dimension': 109, 'parent': 40, 'isleaf': true}]";

    /**
     * These are the columns common to every dynamic ratio row: model 1, Actual, FY2024, merge node
     * G (12) and level 2. Each row adds its own period and parties.
     */
    private static final String RATIO = "'model': 1, 'scenario': 51, 'year': 61, 'merge': 12, 'level': 2";

    /**
     * An empty argument seeds the model alone, and any other fragment is joined after a comma
     * inside one object.
     */
    private static void seed(String rows) {
        Fixture.seed("{" + MODEL + (rows.isEmpty() ? "" : "," + rows) + "}");
    }

    // The orgs effective under a merge node leave out a child its parent does not merge, keep shared positions
    @Test
    void effectiveOrgsOfAMergeNodeFollowTheMergeStructure() {
        // In M_M01, G does not merge its direct child C.
        seed("'bcm_mergestructinfo': [{'id': 301, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgpnumber': 'G', 'orgnumber': 'C', 'ismerge': false}]");

        Map<String, Set<Long>> orgs = InvestServiceHelper.queryEffectiveOrgMapCache(1L, 51L, 61L, 71L, 12L);

        // C is effective under G only through its shared position 16 under A, because the direct
        // position 15 is not merged.
        assertEquals(Collections.singleton(16L), orgs.get("C"));
        assertEquals(Collections.singleton(14L), orgs.get("B"));
        assertEquals(Collections.singleton(12L), orgs.get("G"));
        // The NoMerge variant ignores the merge flag and returns both positions of C. They are
        // sorted because the set order is not fixed.
        assertEquals(Arrays.asList(15L, 16L), InvestServiceHelper.queryEffectiveOrgMapCacheNoMerge(1L, 51L, 61L, 71L, 12L)
                .get("C").stream().sorted().collect(Collectors.toList()));
        // Org 15, the C that G does not merge, is reported as not reachable from root 11 in M_M01.
        assertFalse(InvestServiceHelper.checkOrgAccessFromPath(1L, 51L, 61L, 71L, 11L, 15L));
        // The results are parent_child number pairs, e.g. G_A for the common parent path of A and
        // B.
        assertEquals("G_A", InvestServiceHelper.searchOldCommonParent(1L, 51L, 61L, 71L, 12L, "A", "B", "B"));
        assertEquals("A_B", InvestServiceHelper.searchDirectParent(1L, 51L, 61L, 71L, 12L, "B", Collections.emptyList()));
    }

    // The controlling holder counts from its investment date on, and only within the scheme
    @Test
    void theControllingHoldingCompanyIsTheFirstControllerInTheSchemeInvestedByThePeriodEnd() {
        // A (42) controls B (14) from 2024-02-15. X (43) controls C (15) from 2024-01-01, but X
        // has no entity member in the model.
        seed("'bcm_invsharerela': [{'id': 601, 'model': 1, 'shareholder': 42, 'investeecompany': 14, 'investdate': '2024-02-15', 'iscontrol': true},"
                + " {'id': 602, 'model': 1, 'shareholder': 43, 'investeecompany': 15, 'investdate': '2024-01-01', 'iscontrol': true}]");

        // M_M01 ends on 1-31, before the investment date of 2024-02-15, so B has no controlling
        // holder yet.
        assertEquals("", InvestServiceHelper.searchCtrlHoldingCompany(1L, 0L, 51L, 61L, 71L, "B"));
        // M_M02 ends on 2-29, after the investment date, so A counts.
        assertEquals("A", InvestServiceHelper.searchCtrlHoldingCompany(1L, 0L, 51L, 61L, 72L, "B"));
        // X is invested before the period end, but it is not an entity of the model, so no holder
        // is returned.
        assertEquals("", InvestServiceHelper.searchCtrlHoldingCompany(1L, 0L, 51L, 61L, 72L, "C"));
    }

    // J7 rule: "LastYear"/"LastPeriod" step back from the given year and period together
    @Test
    void yearAndPeriodWordsResolveToNumbers() {
        seed("");

        // From FY2025 and M_M02, LastYear and LastPeriod step back together to FY2024 and M_M01.
        assertEquals("FY2024", InvestServiceHelper.cvtPeriodAndYear(1L, 51L, 62L, 72L, "LastYear", "LastPeriod").p1);
        assertEquals("M_M01", InvestServiceHelper.cvtPeriodAndYear(1L, 51L, 62L, 72L, "LastYear", "LastPeriod").p2);
        // With no year word and period M_M01, LastPeriod wraps to M_M03, the last period Actual
        // applies to. Only p2 is checked here.
        assertEquals("M_M03", InvestServiceHelper.cvtPeriodAndYear(1L, 51L, 62L, 71L, "", "LastPeriod").p2);
    }

    // The year's enabled dynamic ratios of a merge node, up to the period
    @Test
    void dynamicRatiosOfTheYearAreTheEnabledRowsUpToThePeriod() {
        // Rows 901 and 902 (A under G) have no status, in periods 71 and 72. Row 903 in period 72
        // has status '1', and row 904 lies in the later period 73.
        seed("'bcm_invchangetype': [{'id': 501, 'number': 'NEW', 'name': 'New', 'model': 1}],"
                + "'bcm_dynamicstockratio': [{'id': 901, " + RATIO + ", 'period': 71, 'shareholder': 41, 'investeecompany': 13, 'invchangetype': 501, 'sharescale': 80},"
                + " {'id': 902, " + RATIO + ", 'period': 72, 'shareholder': 41, 'investeecompany': 13, 'invchangetype': 501, 'sharescale': 85},"
                + " {'id': 903, " + RATIO + ", 'period': 72, 'shareholder': 42, 'investeecompany': 14, 'invchangetype': 501, 'status': '1'},"
                + " {'id': 904, " + RATIO + ", 'period': 73, 'shareholder': 42, 'investeecompany': 14, 'invchangetype': 501}]");

        DynamicObjectCollection rows = InvestServiceHelper.queryDynamicShareRelation(1L, ReportTypeEnum.YEAR, 12L, 51L, 61L, 72L);

        // The YEAR query up to M_M02 keeps 901 and 902. Row 903 is dropped for its status and row
        // 904 for its period.
        assertEquals(Arrays.asList(901L, 902L), ids(rows));
        // The shareholder number is joined from intercompany member 41, and the change type name
        // from row 501.
        assertEquals("G", rows.get(0).getString("shareholdernumber"));
        assertEquals("New", rows.get(0).getString("invchangetypename"));
        // The MONTH query keeps only rows of the given period itself.
        assertEquals(Collections.singletonList(902L), ids(InvestServiceHelper.queryDynamicShareRelation(1L, ReportTypeEnum.MONTH, 12L, 51L, 61L, 72L)));
    }

    // Change records come by date; a change type takes the setting of its enabled related type
    @Test
    void changeRecordsComeByDateAndChangeTypesTakeTheirRelatedTypesSetting() {
        // The entries are seeded out of date order, so that the ascending date order of the result
        // can be seen.
        seed("'bcm_invchangeentry': [{'id': 701, 'model': 1, 'investeecompany': 13, 'account': 22, 'changedate': '2024-03-01', 'changeamount': 300},"
                + " {'id': 702, 'model': 1, 'investeecompany': 13, 'account': 22, 'changedate': '2024-01-05', 'changeamount': 1000}],"
                + "'bcm_invchangetype': [{'id': 501, 'number': 'NEW', 'model': 1, 'isdefault': true, 'change': '1', 'dseq': 2},"
                + " {'id': 502, 'number': 'ADD', 'model': 1, 'change': '0', 'dseq': 1, 'relatedchangetype': 501},"
                + " {'id': 503, 'number': 'OFF', 'model': 1, 'enable': '0', 'change': '1'}]");

        // stripTrailingZeros makes the comparison independent of the decimal scale the amount is
        // stored with.
        assertEquals(Arrays.asList("1000", "300"), InvestServiceHelper.queryInvChangeEntry(13L, 22L).stream()
                .map(r -> r.getBigDecimal("changeamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
        // NEW has its own setting of '1'. ADD has '0' but points to NEW through relatedchangetype,
        // so it takes NEW's '1'. OFF has enable '0' and is absent.
        Map<String, String> expected = new HashMap<>();
        expected.put("NEW", "1");
        expected.put("ADD", "1");
        assertEquals(expected, InvestServiceHelper.getInvChangetypeSetting(1L));
        // The keys follow dseq (ADD 1, NEW 2), so this relies on the returned map keeping
        // insertion order.
        assertEquals(Arrays.asList("ADD", "NEW"), InvestServiceHelper.getInvChangetypeModel(1L).keySet().stream().collect(Collectors.toList()));
    }

    // A dimension member joins every function of a formula; a formula reads as account and change type names
    @Test
    void formulaTextGainsADimensionMemberAndReadsAsNames() throws Exception {
        seed("");

        // Only the V function gains the quoted CT.CT01 argument. ROUND and Esp("E.A") come back
        // unchanged.
        assertEquals("ROUND(V(\"A.1511\",\"CT.CT01\"),2)*2+Esp(\"E.A\")",
                InvestServiceHelper.addDimToFormula("ROUND(V(\"A.1511\"),2)*2+Esp(\"E.A\")", "CT", "CT01"));
        // Each member in V is replaced by its name (1511's, then CT01's), and the names are joined
        // with '|'.
        assertEquals("LT equity investment|Opening", InvestServiceHelper.translateInvformla("V(A.1511,CT.CT01)", 1L));
    }

    // The first id not chosen is reported
    @Test
    void aMissingYearIsReportedBeforeAMissingOrg() {
        // The third and fifth ids are zero. The message must contain the fiscal-year wording, so
        // the year is checked before the other zero id.
        KDBizException e = assertThrows(KDBizException.class, () -> InvestServiceHelper.checkParamIsNull(1L, 51L, 0L, 71L, 0L));
        // The message is also passed as the failure text, so a mismatch shows what was reported
        // instead.
        assertTrue(e.getMessage().contains("财年"), e.getMessage());
    }

    // The merge node, structure, relations and dynamic ratios of a node and its children come to an open period
    @Test
    void periodCopyBringsTheNodesInvestDataToTheOpenTargetPeriod() {
        // All source rows sit in M_M01 for node G. The period setting row marks M_M02 for G with
        // datastatus true, which makes it the target period this test copies into.
        seed("'bcm_mergestructinfo': [{'id': 301, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgpnumber': 'G', 'orgnumber': 'C', 'ismerge': false}],"
                + "'bcm_mergesetentity': [{'id': 311, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'org': 12, 'mergedatasource': '2'}],"
                + "'bcm_invrelation': [{'id': 321, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgunit': 12, 'shareholder': 41, 'investeecompany': 13, 'equvscale': 80, 'sharecase': 501}],"
                + "'bcm_dynamicstockratio': [{'id': 331, " + RATIO + ", 'period': 71, 'shareholder': 41, 'investeecompany': 13, 'sharescale': 80}],"
                + "'bcm_periodsetting': [{'id': 341, 'model': 1, 'scenario': 51, 'year': 61, 'period': 72, 'entity': 12, 'datastatus': true}]");
        Map<String, Object> returnData = new HashMap<>();
        // The four flags choose the kinds of data to copy. The source scene, year and period are
        // passed in the same map, next to copyallstruct and copyway.
        Arrays.asList("mergenode", "mergestruct", "investref", "dynamictyperef").forEach(m -> returnData.put(m, true));
        returnData.put("copyallstruct", false);
        returnData.put("copyway", "2");
        returnData.put("sceneId", 51L);
        returnData.put("yearId", 61L);
        returnData.put("periodId", 71L);
        DynamicObject g = BusinessDataServiceHelper.loadSingle(12L, "bcm_entitymembertree");

        // An empty p1 means the copy reported no error.
        assertEquals("", InvestServiceHelper.periodCopy(returnData, g, 1L, 51L, 61L, 72L).p1);

        // Each of the four kinds gains exactly one row in M_M02.
        assertEquals(1, periodRows("bcm_mergestructinfo", 72L));
        assertEquals(1, periodRows("bcm_mergesetentity", 72L));
        assertEquals(1, periodRows("bcm_invrelation", 72L));
        assertEquals(1, periodRows("bcm_dynamicstockratio", 72L));
        // M_M03 was not the target, so no relation rows appear there.
        assertEquals(0, periodRows("bcm_invrelation", 73L));
    }

    /**
     * Counts the rows of an entity whose stored fperiodid equals the given period.
     */
    private static long periodRows(String entity, long period) {
        return Fixture.rows(entity).stream().filter(r -> ((Number) r.get("fperiodid")).longValue() == period).count();
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
