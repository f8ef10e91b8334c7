/*
 * Exercises the adjustment helper against a small seeded model with two child entities in
 * different currencies and a staged lock on C1/CNY/L1. The tests cover lock lookup through linked
 * and shared entries and save with checks, including currency conversion. They also cover
 * code-rule numbering, balance dimensions, permission-class cloning and batched SQL. Every test
 * reseeds the fixture first, so tests share no data. head() and row() build unsaved objects that
 * saveDataWithCheck receives directly. Their fields mirror the HEAD and ROW seed text, so both
 * paths describe the same model members.
 */
package kd.fi.bcm.business.adjust.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.Dimension;

class AdjustOperationHelperTest {

    /** Model M1: entity P1 (CNY) with C1 (CNY), C2 (USD); lock dimension Stage (L1, L2); C1/CNY/L1 locked in S1 FY2024 M01. */
    private static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_dimension': ["
            + " {'id': 101, 'number': 'Entity', 'name': 'E', 'model': 1, 'membermodel': 'bcm_entitymembertree', 'fieldmapped': 'entity', 'issysdimension': true, 'dseq': 1},"
            + " {'id': 102, 'number': 'Account', 'name': 'A', 'model': 1, 'membermodel': 'bcm_accountmembertree', 'fieldmapped': 'account', 'issysdimension': true, 'dseq': 2},"
            + " {'id': 103, 'number': 'Currency', 'name': 'C', 'model': 1, 'membermodel': 'bcm_currencymembertree', 'fieldmapped': 'currency', 'issysdimension': true, 'dseq': 3},"
            + " {'id': 104, 'number': 'Process', 'name': 'P', 'model': 1, 'membermodel': 'bcm_processmembertree', 'fieldmapped': 'process', 'issysdimension': true, 'dseq': 4},"
            + " {'id': 105, 'number': 'Scenario', 'name': 'S', 'model': 1, 'membermodel': 'bcm_scenemembertree', 'fieldmapped': 'scenario', 'issysdimension': true, 'dseq': 5},"
            + " {'id': 106, 'number': 'Year', 'name': 'Y', 'model': 1, 'membermodel': 'bcm_fymembertree', 'fieldmapped': 'year', 'issysdimension': true, 'dseq': 6},"
            + " {'id': 107, 'number': 'Period', 'name': 'M', 'model': 1, 'membermodel': 'bcm_periodmembertree', 'fieldmapped': 'period', 'issysdimension': true, 'dseq': 7},"
            + " {'id': 108, 'number': 'ChangeType', 'name': 'CT', 'model': 1, 'membermodel': 'bcm_changetypemembertree', 'fieldmapped': 'changetype', 'issysdimension': true, 'dseq': 8},"
            + " {'id': 110, 'number': 'Stage', 'name': 'D1', 'model': 1, 'membermodel': 'bcm_userdefinedmembertree', 'fieldmapped': 'dim1', 'isstage': true, 'dseq': 9}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
            + " {'id': 12, 'number': 'P1', 'model': 1, 'dimension': 101, 'parent': 11, 'currency': 32},"
            + " {'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true, 'currency': 32},"
            + " {'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true, 'currency': 33}],"
            + "'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102},"
            + " {'id': 22, 'number': 'A100', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true},"
            + " {'id': 23, 'number': 'A200', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true}],"
            + "'bcm_currencymembertree': [{'id': 31, 'number': 'Currency', 'model': 1, 'dimension': 103},"
            + " {'id': 32, 'number': 'CNY', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true},"
            + " {'id': 33, 'number': 'USD', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true}],"
            + "'bcm_processmembertree': [{'id': 41, 'number': 'Process', 'model': 1, 'dimension': 104},"
            + " {'id': 42, 'number': 'IRpt', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}],"
            + "'bcm_scenemembertree': [{'id': 50, 'number': 'Scenario', 'model': 1, 'dimension': 105},"
            + " {'id': 51, 'number': 'S1', 'model': 1, 'dimension': 105, 'parent': 50, 'isleaf': true,"
            + "  'scaleentry': [{'id': 451, 'currency': 32, 'scale': 2}, {'id': 452, 'currency': 33, 'scale': 2}]}],"
            + "'bcm_fymembertree': [{'id': 60, 'number': 'Year', 'model': 1, 'dimension': 106},"
            + " {'id': 61, 'number': 'FY2024', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true}],"
            + "'bcm_periodmembertree': [{'id': 70, 'number': 'Period', 'model': 1, 'dimension': 107},"
            + " {'id': 71, 'number': 'M01', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true}],"
            + "'bcm_changetypemembertree': [{'id': 90, 'number': 'ChangeType', 'model': 1, 'dimension': 108},"
            + " {'id': 91, 'number': 'CT01', 'model': 1, 'dimension': 108, 'parent': 90, 'isleaf': true}],"
            + "'bcm_userdefinedmembertree': [{'id': 80, 'number': 'Stage', 'model': 1, 'dimension': 110},"
            + " {'id': 81, 'number': 'L1', 'model': 1, 'dimension': 110, 'parent': 80, 'isleaf': true},"
            + " {'id': 82, 'number': 'L2', 'model': 1, 'dimension': 110, 'parent': 80, 'isleaf': true}],"
            + "'bcm_datalockscene': [{'id': 701, 'number': 'ST1', 'name': 'stage1', 'model': 1, 'scenario': 51, 'stage': 1}],"
            + "'bcm_datalockplanentity': [{'id': 601, 'number': 'PL1', 'name': 'plan1', 'model': 1, 'scenario': 51, 'dimension': 110, 'dseq': 1,"
            + " 'entryentity': [{'yearscope': '1'}]}],"
            + "'bcm_datalocksettingentity': [{'id': 801, 'number': 'L1', 'model': 1, 'plan': 601, 'submitstage': 701, 'editstage': 701}],"
            + "'bcm_lockscope': [{'id': 901, 'model': 1, 'scene': 'S1', 'year': 'FY2024', 'period': 'M01', 'currency': 'CNY', 'stage': 701,"
            + " 'scheme': 601, 'lockdim': '[\\'L1\\']', 'type': '0'}],"
            + "'bcm_lockscopeorg': [{'id': 911, 'model': 1, 'lockscope': 901, 'org': 'C1'}]";

    /**
     * Seed fields shared by data rows: process 42 (IRpt), currency 32 (CNY) and change type 91.
     * The lock scope matches a row only when entity and dim1 are also C1 (13) and L1 (81).
     */
    private static final String ROW = "'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'process': 42, 'currency': 32, 'changetype': 91,"
            + " 'isdefaultcurrency': true, 'groupnum': '1'";
    /**
     * Head fields for seeding. Here the process is given by its number IRpt rather than by its id,
     * and the status is 2.
     */
    private static final String HEAD = "'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'process': 'IRpt', 'status': '2'";

    /**
     * Context for model 1, scenario S1, year FY2024 and period M01, the same coordinates as the
     * lock scope.
     */
    private static AdjustOperationContext ctx() {
        return new AdjustOperationContext(1L, 51L, 61L, 71L);
    }

    @Test
    void locksOfEntriesReachTheirLinkageAndShareEntries() {
        // Only rows with entity 13 and dim1 81 fall under the lock: 2001, 2005 and 2006. Head 1002
        // reaches the locked row of 1004 through its share entry, and 1003 reaches the locked row
        // of 1005 through linkagelinksource. Heads 1002 and 1003 have no locked rows of their own.
        Fixture.seed(("{" + MODEL + ","
                + "'bcm_rptadjust': [{'id': 1001, " + HEAD + ", 'entity': 13, 'entrysource': '0'},"
                + " {'id': 1002, " + HEAD + ", 'entity': 14, 'entrysource': '0', 'shareentry': [{'id': 3001, 'shareorg': 13, 'shareadjust': 1004}]},"
                + " {'id': 1003, " + HEAD + ", 'entity': 14, 'entrysource': '0', 'linkagelinksource': 1005},"
                + " {'id': 1004, " + HEAD + ", 'entity': 13, 'entrysource': '1'},"
                + " {'id': 1005, " + HEAD + ", 'entity': 13, 'entrysource': '2', 'linkagelinksource': 1003}],"
                + "'bcm_rptadjustdata': [{'id': 2001, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 22, 'dim1': 81, 'dseq': '1'},"
                + " {'id': 2002, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 23, 'dim1': 82, 'dseq': '2'},"
                + " {'id': 2003, 'adjust': 1002, " + ROW + ", 'entity': 14, 'account': 22, 'dim1': 81, 'dseq': '1'},"
                + " {'id': 2005, 'adjust': 1005, " + ROW + ", 'entity': 13, 'account': 22, 'dim1': 81, 'dseq': '1'},"
                + " {'id': 2006, 'adjust': 1004, " + ROW + ", 'entity': 13, 'account': 23, 'dim1': 81, 'dseq': '1'},"
                + " {'id': 2007, 'adjust': 1003, " + ROW + ", 'entity': 14, 'account': 22, 'dim1': 81, 'dseq': '1'}]}"));

        // The result is keyed by each asked head. Each table maps the head that owns the locked
        // row, and that row's id, to the names of the locking stages, written as stage(plan).
        Map<Long, HashBasedTable<Long, Long, List<String>>> locks = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(
                "test", ctx(), Arrays.asList(1001L, 1002L, 1003L), null);

        assertEquals(3, locks.size());
        assertEquals(Arrays.asList("stage1(plan1)"), locks.get(1001L).get(1001L, 2001L));
        // Row 2002 of 1001 carries dim1 82 (L2), so only one cell is locked for this head.
        assertEquals(1, locks.get(1001L).size());
        // The lock on 1002 is reported under the shared head 1004 and its row 2006, not under 1002
        // itself.
        assertEquals(Arrays.asList("stage1(plan1)"), locks.get(1002L).get(1004L, 2006L));
        assertEquals(Arrays.asList("stage1(plan1)"), locks.get(1003L).get(1005L, 2005L));
        // The lookup writes a trace to the app log. It names the locked coordinates in the order
        // org, currency, lock member.
        String trace = (String) Fixture.rows("t_log_applog").get(0).get("fopdescription");
        assertTrue(trace.contains("[C1, CNY, L1]"), trace);
    }

    /**
     * Builds an unsaved head in status 3 whose belonging org equals its entity. The process is set
     * by number, as in HEAD.
     */
    private static DynamicObject head(long id, long entity) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        head.set("id", id);
        head.set("model", 1L);
        head.set("scenario", 51L);
        head.set("year", 61L);
        head.set("period", 71L);
        head.set("process", "IRpt");
        head.set("entity", entity);
        head.set("belongorg", entity);
        head.set("status", "3");
        return head;
    }

    /**
     * Builds an unsaved data row on the ROW coordinates. Both sums are derived from the amount
     * strings: row(…, "80", "0") gets summoney 80 and cvtbeforesummoney 80, and the rate is 1.
     */
    private static DynamicObject row(long id, long head, long entity, long account, long dim1, String dseq, String debit, String credit) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("id", id);
        row.set("adjust", head);
        // Each pair is a field name and its value, set in turn.
        for (Object[] v : new Object[][]{{"model", 1L}, {"scenario", 51L}, {"year", 61L}, {"period", 71L}, {"process", 42L},
                {"currency", 32L}, {"changetype", 91L}, {"entity", entity}, {"account", account}, {"dim1", dim1}}) {
            row.set((String) v[0], v[1]);
        }
        row.set("isdefaultcurrency", true);
        row.set("groupnum", "1");
        row.set("dseq", dseq);
        row.set("debit", new BigDecimal(debit));
        row.set("credit", new BigDecimal(credit));
        row.set("summoney", new BigDecimal(debit).subtract(new BigDecimal(credit)));
        row.set("cvtbeforedebit", new BigDecimal(debit));
        row.set("cvtbeforecredit", new BigDecimal(credit));
        row.set("cvtbeforesummoney", new BigDecimal(debit).subtract(new BigDecimal(credit)));
        row.set("rate", BigDecimal.ONE);
        return row;
    }

    @Test
    void savesCheckedEntriesAndRefusesIncompleteOrLockedOnes() {
        Fixture.seed("{" + MODEL + "}");
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        // 1101 is balanced at 80/80 on C2 with L2, so it passes. 1102 has one row with both debit
        // and credit set to 10, so its amounts count as incomplete. 1103 is balanced, but it sits
        // on C1, CNY and L1, which is the locked scope.
        rows.put(1101L, Arrays.asList(row(2101, 1101, 14, 22, 82, "1", "80", "0"), row(2102, 1101, 14, 23, 82, "2", "0", "80")));
        rows.put(1102L, Arrays.asList(row(2103, 1102, 14, 22, 82, "1", "10", "10")));
        rows.put(1103L, Arrays.asList(row(2104, 1103, 13, 22, 81, "1", "5", "0"), row(2105, 1103, 13, 23, 81, "2", "0", "5")));
        AdjustOperationContext ctx = ctx();
        // Sets the isSysToMDD user object on the context to TRUE before the call. Its effect on
        // the save is not checked here.
        ctx.addUserObject("isSysToMDD", Boolean.TRUE);

        OperationResult op = AdjustOperationHelper.saveDataWithCheck(ctx,
                new ArrayList<>(Arrays.asList(head(1101, 14), head(1102, 14), head(1103, 13))), rows);

        // All three heads are counted, but only 1101 is saved. The message must carry both refusal
        // reasons: the incomplete-amount text and the staged lock on org C1.
        assertEquals(Arrays.asList(1101L), op.getSuccessPkIds());
        assertEquals(3, op.getBillCount());
        assertTrue(op.getMessage().contains("金额数据不完整"), op.getMessage());
        assertTrue(op.getMessage().contains("组织C1存在分阶段锁定"), op.getMessage());
        assertEquals(1, Fixture.rows("bcm_rptadjust").size());
        // Only the two rows of 1101 reach storage, and its belonging-org entry holds entity 14.
        assertEquals(Arrays.asList(2101L, 2102L), Fixture.rows("bcm_rptadjustdata").stream()
                .map(r -> ((Number) r.get("fid")).longValue()).sorted().collect(Collectors.toList()));
        assertEquals(14L, Fixture.value("t_bcm_adbelongorglist", ((Number) Fixture.rows("t_bcm_adbelongorglist").get(0).get("fentryid")).longValue(), "fbelongorgid"));
    }

    @Test
    void multiCurrencyEntriesGetConvertedRowsAndARateDifference() {
        // The only rate seeded converts CNY (32) into USD (33) at a period-end rate of 0.3337.
        // Scenario S1 gives both currencies a scale of 2.
        Fixture.seed("{" + MODEL + ", 'bcm_exchagerate': [{'id': 401, 'model': 1, 'scene': 51, 'fy': 61, 'period': 71,"
                + " 'source': 32, 'target': 33, 'periodend': 0.3337}]}");
        DynamicObject head = head(1103, 12);
        head.set("multiplecurrency", true);
        head.set("status", "2");
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        // The CNY lines are 100.01 debit against 50 and 50.01 credit, so they balance. In USD they
        // become 33.373… and 16.685, 16.688… at scale 2, so rounding alone can leave the two sides
        // apart.
        rows.put(1103L, Arrays.asList(row(2201, 1103, 12, 22, 82, "1", "100.01", "0"), row(2202, 1103, 12, 23, 82, "2", "0", "50"),
                row(2203, 1103, 12, 23, 82, "3", "0", "50.01")));

        OperationResult op = AdjustOperationHelper.saveDataWithCheck(ctx(), new ArrayList<>(Arrays.asList(head)), rows);

        assertEquals(Arrays.asList(1103L), op.getSuccessPkIds());
        List<Map<String, Object>> usd = Fixture.rows("bcm_rptadjustdata").stream()
                .filter(r -> ((Number) r.get("fcurrencyid")).longValue() == 33L).collect(Collectors.toList());
        // Three converted rows plus one rate-difference row. The credits total 33.38, and the
        // debits are brought to the same total. Exactly one row has entry row type 1.
        assertEquals(4, usd.size());
        BigDecimal debit = usd.stream().map(r -> (BigDecimal) r.get("fdebit")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal credit = usd.stream().map(r -> (BigDecimal) r.get("fcredit")).reduce(BigDecimal.ZERO, BigDecimal::add);
        assertEquals(0, debit.compareTo(credit));
        assertEquals(0, new BigDecimal("33.38").compareTo(credit));
        assertEquals(1, usd.stream().filter(r -> "1".equals(r.get("fentryrowtype"))).count());
    }

    @Test
    void aMultiCurrencyRowWithBothSidesFilledIsRefused() {
        Fixture.seed("{" + MODEL + ", 'bcm_exchagerate': [{'id': 401, 'model': 1, 'scene': 51, 'fy': 61, 'period': 71,"
                + " 'source': 32, 'target': 33, 'periodend': 0.5}]}");
        DynamicObject head = head(1104, 12);
        head.set("multiplecurrency", true);
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        // A multi-currency head whose only row has both debit and credit filled, at 10 each, is
        // refused as incomplete. Nothing is saved.
        rows.put(1104L, Arrays.asList(row(2301, 1104, 12, 22, 82, "1", "10", "10")));

        OperationResult op = AdjustOperationHelper.saveDataWithCheck(ctx(), new ArrayList<>(Arrays.asList(head)), rows);

        assertTrue(op.getSuccessPkIds().isEmpty(), op.getMessage());
        assertTrue(op.getMessage().contains("金额数据不完整"), op.getMessage());
    }

    @Test
    void numbersComeFromTheCodeRuleInOrder() {
        // The rule for bcm_rptadjust has prefix ADJ-, four digits and next value 7. The rule for
        // bcm_rptadjustdata is disabled (fenable 0).
        Fixture.seed("{'t_bas_coderule': [{'fid': 1, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'ADJ-', 'fseqlength': 4, 'fnextseq': 7, 'fenable': '1'},"
                + " {'fid': 2, 'fbizobjectid': 'bcm_rptadjustdata', 'fprefix': 'X', 'fseqlength': 2, 'fnextseq': 1, 'fenable': '0'}]}");
        List<DynamicObject> heads = Arrays.asList(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust"),
                BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust"));

        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", heads);

        // Numbers are handed out in list order and padded to the sequence length: 7 becomes
        // ADJ-0007, then 8 becomes ADJ-0008.
        assertEquals("ADJ-0007", heads.get(0).getString("number"));
        assertEquals("ADJ-0008", heads.get(1).getString("number"));
        // Asking for numbers of an entity whose only rule is disabled throws KDBizException.
        assertThrows(KDBizException.class, () -> AdjustOperationHelper.batchGetNumbers("bcm_rptadjustdata",
                Arrays.asList(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata"))));
    }

    @Test
    void balanceDimensionsAreTheCustomOnesAndChangeTypeWhenCM048IsOn() {
        // With config CM048 set to 1, the balance dimensions are the custom dimension Stage plus
        // ChangeType. They are sorted before comparing, so their order is not pinned.
        Fixture.seed("{" + MODEL + ", 'bcm_configsetting': [{'id': 501, 'model': 1, 'number': 'CM048', 'config': '1'}]}");

        List<Dimension> dims = AdjustOperationHelper.getUseBalanceDims(1L);

        assertEquals(Arrays.asList("ChangeType", "Stage"), dims.stream().map(Dimension::getNumber).sorted().collect(Collectors.toList()));
        // Reseeding without the CM048 setting yields no balance dimensions at all.
        Fixture.seed("{" + MODEL + "}");
        assertTrue(AdjustOperationHelper.getUseBalanceDims(1L).isEmpty());
    }

    @Test
    void permissionClassesFollowTheirSourceEntries() {
        Fixture.seed("{'bcm_permclass': [{'id': 301, 'number': 'PC1', 'model': 1}],"
                + "'bcm_permclass_entity': [{'id': 311, 'model': 1, 'entityname': 'bcm_rptadjust', 'entityid': 1001, 'permclass': 301},"
                + " {'id': 312, 'model': 1, 'entityname': 'bcm_rptadjust', 'entityid': 1005, 'permclass': 301}]}");
        // Source 1001 has class PC1 and target 1004 has none. Source 1002 has no class, but its
        // target 1005 does.
        Map<Long, Long> src2tar = new HashMap<>();
        src2tar.put(1001L, 1004L);
        src2tar.put(1002L, 1005L);

        AdjustOperationHelper.clonePermClassFromSrcAdjust(1L, src2tar);

        // 1004 gains the class of 1001, while the entry of 1005 is gone because its source 1002
        // had none. Target entries thus end up matching their sources.
        assertEquals(Arrays.asList(1001L, 1004L), Fixture.rows("bcm_permclass_entity").stream()
                .map(r -> ((Number) r.get("fentityid")).longValue()).sorted().collect(Collectors.toList()));
    }

    @Test
    void batchedStatementsRunWhenTheBatchIsFullOrForced() {
        Fixture.seed("{}");
        String sql = "INSERT INTO t_bcm_adbelongorglist (fentryid, fid, fbelongorgid) VALUES (?, ?, ?)";
        List<Object[]> params = new ArrayList<>();
        params.add(new Object[]{1L, 10L, 11L});

        // One parameter row with batch size 2 and no force is below the batch size, so nothing is
        // written yet.
        AdjustOperationHelper.executeDBBatch(sql, params, 2, false);
        assertEquals(0, Fixture.rows("t_bcm_adbelongorglist").size());
        params.add(new Object[]{2L, 10L, 12L});
        // At two rows the batch is full. Both rows are inserted and the parameter list is cleared
        // for the next batch.
        AdjustOperationHelper.executeDBBatch(sql, params, 2, false);
        assertEquals(2, Fixture.rows("t_bcm_adbelongorglist").size());
        assertTrue(params.isEmpty());
        params.add(new Object[]{3L, 11L, 13L});
        // Forcing runs a single pending row even though the batch size is 100.
        AdjustOperationHelper.executeDBBatch(sql, params, 100, true);
        assertEquals(3, Fixture.rows("t_bcm_adbelongorglist").size());
    }
}
