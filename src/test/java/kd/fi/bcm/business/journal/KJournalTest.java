/*
 * Tests the Journal object that rule scripts use to write adjustment journals. Each test seeds
 * model M1 from DATA and runs a script through RuleExecuteServiceHelper.runScript with the scope
 * map. It then reads the heads from bcm_rptadjust and the entries from bcm_rptadjustdata. A script
 * opens a journal with a code, a name and an audit trail, inserts entries and submits; a later
 * script can clear the journal by its code.
 */
package kd.fi.bcm.business.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

class KJournalTest {

    /** Model M1 with eight dimensions, one member each in scope, accounts A1 (debit side) and A2 (credit side). */
    static final String DATA = "{'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_dimension': ["
            + dim(11, "Entity", "E", "bcm_entitymembertree", "entity") + "," + dim(12, "Account", "A", "bcm_accountmembertree", "account") + ","
            + dim(13, "Year", "Y", "bcm_fymembertree", "year") + "," + dim(14, "Period", "P", "bcm_periodmembertree", "period") + ","
            + dim(15, "Scenario", "S", "bcm_scenemembertree", "scenario") + "," + dim(16, "Process", "R", "bcm_processmembertree", "process") + ","
            + dim(17, "Currency", "C", "bcm_currencymembertree", "currency") + "," + dim(18, "AuditTrail", "T", "bcm_audittrialmembertree", "audittrail") + "],"
            + "'bcm_entitymembertree': [" + mem(100, 11, "Entity", 0) + "," + mem(101, 11, "C1", 100) + "],"
            + "'bcm_accountmembertree': [" + mem(200, 12, "Account", 0) + ",{'id': 201, 'model': 1, 'dimension': 12, 'number': 'A1', 'parent': 200, 'drcrdirect': '1'},"
            + "{'id': 202, 'model': 1, 'dimension': 12, 'number': 'A2', 'parent': 200, 'drcrdirect': '2'}],"
            + "'bcm_fymembertree': [" + mem(300, 13, "Year", 0) + "," + mem(301, 13, "FY2024", 300) + "],"
            + "'bcm_periodmembertree': [" + mem(400, 14, "Period", 0) + "," + mem(401, 14, "M_M01", 400) + "],"
            + "'bcm_scenemembertree': [" + mem(500, 15, "Scenario", 0) + "," + mem(501, 15, "MRpt", 500) + "],"
            + "'bcm_processmembertree': [" + mem(600, 16, "Process", 0) + ",{'id': 601, 'model': 1, 'dimension': 16, 'number': 'RAdj', 'parent': 600, 'datasource': '2', 'isbizrule': true}],"
            + "'bcm_currencymembertree': [" + mem(700, 17, "Currency", 0) + "," + mem(701, 17, "CNY", 700) + "],"
            + "'bcm_audittrialmembertree': [" + mem(800, 18, "AuditTrail", 0) + "," + mem(801, 18, "ATRule", 800) + "],"
            + "'bcm_templatecatalog': [{'id': 900, 'model': 1, 'number': 'root'}]}";

    /**
     * Builds a system dimension row whose member model and member form are the same table, and
     * whose dseq equals its id.
     */
    private static String dim(long id, String number, String shortNumber, String memberModel, String field) {
        return "{'id': " + id + ", 'model': 1, 'number': '" + number + "', 'shortnumber': '" + shortNumber + "', 'membermodel': '" + memberModel
                + "', 'memberform': '" + memberModel + "', 'fieldmapped': '" + field + "', 'issysdimension': true, 'dseq': " + id + "}";
    }

    /**
     * Root members are built with parent 0.
     */
    private static String mem(long id, long dim, String number, long parent) {
        return "{'id': " + id + ", 'model': 1, 'dimension': " + dim + ", 'number': '" + number + "', 'parent': " + parent + "}";
    }

    /**
     * Ids and numbers for six dimensions, kept in insertion order. Account comes from each insert,
     * and the audit trail comes from open.
     */
    static Map<String, Pair<Long, String>> scope() {
        Map<String, Pair<Long, String>> scope = new LinkedHashMap<>();
        scope.put("Entity", Pair.onePair(101L, "C1"));
        scope.put("Year", Pair.onePair(301L, "FY2024"));
        scope.put("Period", Pair.onePair(401L, "M_M01"));
        scope.put("Scenario", Pair.onePair(501L, "MRpt"));
        scope.put("Process", Pair.onePair(601L, "RAdj"));
        scope.put("Currency", Pair.onePair(701L, "CNY"));
        return scope;
    }

    @Test
    void scriptOpensInsertsTwoEntriesAndSubmits() {
        Fixture.seed(DATA);

        // Each entry puts 100 on one account. A1 and A2 sit on opposite sides, so the two entries
        // balance.
        RuleExecuteServiceHelper.runScript("M1", scope(), "var jl = new Journal(ctx); jl.open('J1', 'rule journal', 'ATRule');"
                + " jl.insert(100, 'Account@A1', 1, 'first'); jl.insert(100, 'Account@A2', 1, 'second'); jl.submit();");

        List<Map<String, Object>> heads = Fixture.rows("bcm_rptadjust");
        assertEquals(1, heads.size());
        // The number joins R_JL, the process RAdj, the entity C1, 202401 for FY2024 M_M01, and the
        // code J1.
        assertEquals("R_JL_RAdj_C1_202401_J1", heads.get(0).get("fnumber"));
        List<Map<String, Object>> rows = Fixture.rows("bcm_rptadjustdata");
        assertEquals(2, rows.size());
        // Rows come back in no fixed order, so the A1 row is picked by account id 201 and the A2
        // row is the other one.
        Map<String, Object> a1 = rows.get(0).get("faccountid").equals(201L) ? rows.get(0) : rows.get(1);
        Map<String, Object> a2 = a1 == rows.get(0) ? rows.get(1) : rows.get(0);
        // A1's direction is '1' and A2's is '2', so the same 100 lands in fdebit for A1 and in
        // fcredit for A2.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) a1.get("fdebit")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) a2.get("fcredit")));
        // An entry written by a script has entry source '8'.
        assertEquals("8", a1.get("fentrysource"));
        assertEquals(heads.get(0).get("fid"), a1.get("fadjustid"));
        // Audit trail 801 is ATRule, the trail named in open.
        assertEquals(801L, a2.get("faudittrailid"));
    }

    @Test
    void insertWithGroupNumberZeroIsRefused() {
        Fixture.seed(DATA);

        // The fifth argument of insert is the group number, and '0' is refused with
        // KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> RuleExecuteServiceHelper.runScript("M1", scope(),
                "var jl = new Journal(ctx); jl.open('J1', 'rule journal', 'ATRule'); jl.insert(100, 'Account@A1', 1, 'first', '0');"));

        // The message quotes the refused number, and no entry row is stored.
        assertTrue(e.getMessage().contains("分组编号“0”错误，只允许大于0的整数。"), e.getMessage());
        assertTrue(Fixture.rows("bcm_rptadjustdata").isEmpty());
    }

    @Test
    void clearByCodeDeletesTheJournalARuleWrote() {
        Fixture.seed(DATA);
        // Writes and submits journal J1 so that there is something to clear.
        RuleExecuteServiceHelper.runScript("M1", scope(), "var jl = new Journal(ctx); jl.open('J1', 'rule journal', 'ATRule');"
                + " jl.insert(100, 'Account@A1', 1, 'first'); jl.submit();");

        // A second run in the same scope clears the journal using only its code, J1.
        RuleExecuteServiceHelper.runScript("M1", scope(), "new Journal(ctx).clear('J1');");

        // Both the head and its entries are deleted.
        assertTrue(Fixture.rows("bcm_rptadjust").isEmpty());
        assertTrue(Fixture.rows("bcm_rptadjustdata").isEmpty());
    }
}
