/*
 * Exercises the script built-ins for ownership, investment info, report status, merge-flow status
 * and property members, each against a small seeded model M1. Most tests call the helper directly
 * with an Outline built from a fixed scope. One test runs a whole rule script, so the built-ins
 * are reached by name through the script host. Assertions then read back the stored rows to check
 * what the calls wrote.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

class ScriptBuiltinInvokeHelperTest {

    /**
     * Scope columns shared by the relation, stock-ratio and merge-control rows, so their model,
     * scenario, year and period ids match the outline that scope() builds.
     */
    private static final String SCOPE = "'model': 1, 'scenario': 501, 'year': 301, 'period': 401";

    /** Model M1: group G1 over C1 and C2 (entities and intercompany members), one member of each other dimension. */
    private static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_dimension': [" + dim(11, "Entity", "E") + ","
            + dim(13, "Year", "Y") + "," + dim(14, "Period", "P") + "," + dim(15, "Scenario", "S") + "," + dim(17, "Currency", "C") + "],"
            + "'bcm_entitymembertree': [{'id': 100, 'model': 1, 'number': 'Entity'}, {'id': 101, 'model': 1, 'number': 'G1', 'parent': 100, 'currency': 701},"
            + " {'id': 102, 'model': 1, 'number': 'C1', 'parent': 101, 'currency': 701}, {'id': 103, 'model': 1, 'number': 'C2', 'parent': 101, 'currency': 701}],"
            + "'bcm_icmembertree': [{'id': 1000, 'model': 1, 'number': 'IC'}, {'id': 1001, 'model': 1, 'number': 'C1', 'parent': 1000},"
            + " {'id': 1002, 'model': 1, 'number': 'C2', 'parent': 1000}],"
            + "'bcm_fymembertree': [{'id': 301, 'model': 1, 'number': 'FY2024'}], 'bcm_periodmembertree': [{'id': 401, 'model': 1, 'number': 'M_M01'}],"
            + "'bcm_scenemembertree': [{'id': 501, 'model': 1, 'number': 'MRpt'}], 'bcm_currencymembertree': [{'id': 701, 'model': 1, 'number': 'CNY'}],"
            + "'bcm_processmembertree': [{'id': 602, 'model': 1, 'number': 'IRpt'}]";

    /**
     * Returns one seed row for a system dimension of model 1, with its number and short number.
     */
    private static String dim(long id, String number, String shortNumber) {
        return "{'id': " + id + ", 'model': 1, 'number': '" + number + "', 'shortnumber': '" + shortNumber + "', 'issysdimension': true}";
    }

    /** The outline of a rule run on G1 (or the entity given) in FY2024 M_M01 MRpt CNY. */
    private static Outline outline(long entityId, String entity) {
        return new Outline("M1", scope(entityId, entity));
    }

    private static Map<String, Pair<Long, String>> scope(long entityId, String entity) {
        // LinkedHashMap keeps the dimensions in the order they are put. Each value pairs a member
        // id with its number, and the ids match the member rows seeded in MODEL, for example year
        // 301 is FY2024.
        Map<String, Pair<Long, String>> scope = new LinkedHashMap<>();
        scope.put("Entity", Pair.onePair(entityId, entity));
        scope.put("Year", Pair.onePair(301L, "FY2024"));
        scope.put("Period", Pair.onePair(401L, "M_M01"));
        scope.put("Scenario", Pair.onePair(501L, "MRpt"));
        scope.put("Process", Pair.onePair(602L, "IRpt"));
        scope.put("Currency", Pair.onePair(701L, "CNY"));
        return scope;
    }

    /**
     * In merge org G1 (101), shareholder 1001, the intercompany member C1, holds entity 103, C2.
     * Both the equity and the confirmed scale are 60, stored as a percentage.
     */
    private static final String RELATION = "'bcm_invrelation': [{'id': 2001, " + SCOPE + ", 'orgunit': 101, 'shareholder': 1001, 'investeecompany': 103,"
            + " 'invrelatype': '1', 'equvscale': 60, 'confirmscale': 60, 'isusedinvrule': true, 'isconfirmed': true}]";

    @Test
    void getOwnershipGivesTheDirectHoldingsOfTheMergeOrgAsFractions() {
        Fixture.seed("{" + MODEL + "," + RELATION + "}");

        JSONArray result = ScriptBuiltinInvokeHelper.getOwnership(outline(101L, "G1"), new Object[]{"D"});

        assertEquals(1, result.size());
        JSONObject row = result.getJSONObject(0);
        assertEquals("C1", row.get("Invest"));
        assertEquals("C2", row.get("Invested"));
        // The stored 60 percent comes back as the fraction 0.6. compareTo ignores the scale, so
        // 0.60 would also pass.
        assertEquals(0, new BigDecimal("0.6").compareTo(row.getBigDecimal("FinPOWN")));
    }

    @Test
    void setOwnershipStoresTheConfirmedScaleInPercentAndDelOwnershipMarksTheRelationDeleted() {
        Fixture.seed("{" + MODEL + "," + RELATION + "}");

        // The pair is written investor_investee, and the fraction 0.8 is stored as the percentage
        // 80.
        ScriptBuiltinInvokeHelper.setOwnership(outline(101L, "G1"), new Object[]{0.8, "D", "C1_C2"});
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) Fixture.value("bcm_invrelation", 2001, "fconfirmscale")));

        ScriptBuiltinInvokeHelper.delOwnership(outline(101L, "G1"), new Object[]{"D", "C1_C2"});
        assertEquals("1", Fixture.value("bcm_invrelation", 2001, "fisdelete"));
    }

    @Test
    void aRuleCallsTheBuiltinsByNameWithItsOutlineAndNumbersAsTheHostHandsThem() {
        // Adds change type CTBuy and a stock-ratio row for C1 over C2 in G1, plus a merge-control
        // row for G1 in CNY with flow status C.
        Fixture.seed("{" + MODEL + "," + RELATION + ", 'bcm_invrelatype': [{'id': 2101, 'model': 1, 'number': 'CTBuy', 'categorized': '2'}],"
                + "'bcm_invchangetype': [{'id': 2201, 'model': 1, 'number': 'CTBuy'}], 'bcm_dynamicstockratio': [{'id': 2301, " + SCOPE + ", 'merge': 101,"
                + " 'shareholder': 1001, 'investeecompany': 103, 'invchangetype': 2201, 'level': 2, 'status': '0'}],"
                + "'bcm_mergecontrolstatus': [{'id': 5001, " + SCOPE + ", 'orgnumber': 'G1', 'currencynumber': 'CNY', 'flowstatus': 'C'}]}");

        // The first call sets a pair with no stored relation, C2 over C1, which getOwnership then
        // reads back as 0.3. The second call targets the CTBuy stock-ratio row through the
        // FinEndPOWN column. The last expression joins the investor, its fraction and the flow
        // status with colons.
        Object result = RuleExecuteServiceHelper.runScript("M1", scope(101L, "G1"), "setOwnership(0.3, 'D', 'C2_C1');"
                + " setOwnership(0.5, 'CTBuy', 'C1_C2', 'FinEndPOWN'); var r = getOwnership('D', '', 'C2_C1');"
                + " r[0].Invest + ':' + r[0].FinPOWN + ':' + getConFlowStatus(0)");

        assertEquals("C2:0.3:2", result);
        // The stock-ratio row holds 50 for the 0.5 set by the script, and its modifier id is 1.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) Fixture.value("bcm_dynamicstockratio", 2301, "fconfirmsharescale")));
        assertEquals(1L, Fixture.value("bcm_dynamicstockratio", 2301, "fmodifierid"));
    }

    @Test
    void setOwnershipForAPairOfUnknownMembersIsRefused() {
        Fixture.seed("{" + MODEL + "," + RELATION + "}");

        // C9 is not a member of the model, so the call throws before writing anything, and the
        // relation table still holds only the seeded row.
        assertThrows(BizRuleException.class, () -> ScriptBuiltinInvokeHelper.setOwnership(outline(101L, "G1"), new Object[]{0.8, "D", "C1_C9"}));
        assertEquals(1, Fixture.rows("bcm_invrelation").size());
    }

    @Test
    void getInvestInfoListsTheRelationsOfTheShareCaseFilteredByPairAndInternalFlag() {
        // Share case SC1 holds two relations: C1 over C2 at 60 with an investment date and the
        // control flag, and C2 over C1 at 10 marked isout.
        Fixture.seed("{" + MODEL + ", 'bcm_invsharecase': [{'id': 3001, 'model': 1, 'number': 'SC1'}],"
                + "'bcm_invsharerela': [{'id': 3201, 'model': 1, 'sharecase': 3001, 'shareholder': 1001, 'investeecompany': 103, 'sharescale': 60,"
                + " 'investdate': '2024-01-15', 'iscontrol': true, 'investamount': 1000, 'holderec': 701},"
                + " {'id': 3202, 'model': 1, 'sharecase': 3001, 'shareholder': 1002, 'investeecompany': 102, 'sharescale': 10, 'isout': true, 'holderec': 701}]}");

        // The arguments are the pair filter and the internal flag. Only the C1 holding is
        // returned.
        JSONArray result = ScriptBuiltinInvokeHelper.getInvestInfo("SC1", outline(101L, "G1"), new String[]{"C1_All", "false"});

        assertEquals(1, result.size());
        assertEquals("C2", result.getJSONObject(0).get("invested"));
        assertEquals("2024-01-15", result.getJSONObject(0).get("investDate"));
        // The 60 share comes back as the fraction 0.6 under endPOWN.
        assertEquals(0, new BigDecimal("0.6").compareTo(result.getJSONObject(0).getBigDecimal("endPOWN")));
    }

    @Test
    void reportStatusesOfTheTemplatesGivenOutToTheOrg() {
        // Templates R1 and R2 are both given out to C1 (102), but only R1 has a report row, with
        // status C.
        Fixture.seed("{" + MODEL + ", 'bcm_templateentity': [{'id': 4001, 'model': 1, 'number': 'R1', 'group': 4001, 'templatetype': '0'},"
                + " {'id': 4002, 'model': 1, 'number': 'R2', 'group': 4002, 'templatetype': '0', 'sequence': 2}],"
                + "'bcm_templatedisorg': [{'id': 4101, 'model': 1, 'template': 4001, 'entity': 102}, {'id': 4102, 'model': 1, 'template': 4002, 'entity': 102}],"
                + "'bcm_reportentity': [{'id': 4201, 'model': 1, 'template': 4001, 'entity': 102, 'scene': 501, 'fyear': 301, 'period': 401,"
                + " 'currency': 701, 'reportstatus': 'C'}]}");

        // Returns one status per requested template, in the order asked: R1's stored C, and U for
        // R2, which has no report row.
        assertEquals("C,U", ScriptBuiltinInvokeHelper.getRptStats(outline(102L, "C1"), new Object[]{"R1,R2"}));
        assertTrue(ScriptBuiltinInvokeHelper.isRptStatMatched(outline(102L, "C1"), new Object[]{"R1", "C", "E@C1"}));
        assertFalse(ScriptBuiltinInvokeHelper.isRptStatMatched(outline(102L, "C1"), new Object[]{"R2", "C"}));
    }

    @Test
    void conFlowStatusIsSubmittedFromTheMergeControlRow() {
        Fixture.seed("{" + MODEL + ", 'bcm_mergecontrolstatus': [{'id': 5001, " + SCOPE + ", 'orgnumber': 'G1', 'currencynumber': 'CNY',"
                + " 'flowstatus': 'C', 'archivestatus': 'B'}]}");

        // The G1 row's flow status C is returned as the number 2, and archive status B does not
        // change it.
        assertEquals(2, ScriptBuiltinInvokeHelper.getConFlowStatus(outline(101L, "G1"), new Object[0]));
    }

    @Test
    void propertyMembersAreTheMembersCarryingTheValueWithTheirDescendantsForRange90() {
        // The property value East is attached only to G1 (101).
        Fixture.seed("{" + MODEL + ", 'bcm_propertyvalue': [{'id': 6001, 'number': 'East'}],"
                + "'bcm_memberpropvalue': [{'id': 6101, 'model': 1, 'membermodel': 'bcm_entitymembertree', 'memberid': 101, 'propertyvalue': 6001}]}");

        // Range 10 returns just the member carrying the value, while range 90 adds its descendants
        // C1 (102) and C2 (103).
        assertEquals(java.util.Collections.singleton(101L), ScriptBuiltinInvokeHelper.getPropertyMember(1L, "bcm_entitymembertree", 6001L, "East", 10));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(101L, 102L, 103L)),
                ScriptBuiltinInvokeHelper.getPropertyMember(1L, "bcm_entitymembertree", 6001L, "East", 90));
    }
}
