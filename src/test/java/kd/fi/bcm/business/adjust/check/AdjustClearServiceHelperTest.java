/*
 * Checks batchDeleteAutoAdjustGroup: once 1002 has been audited into the cube, clearing group 1 of
 * adjustments 1001, 1002 and 1003 deletes the rows of that group, takes 1002's amount back out of
 * the cube, and drops the heads left without rows, while 1001 survives through its group-2 row.
 */
package kd.fi.bcm.business.adjust.check;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.HEAD;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.ROW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashMultimap;

import kd.fi.bcm.Fixture;

class AdjustClearServiceHelperTest {

    /**
     * Takes the first column of each row as its id, which relies on the fixture listing the key
     * column first.
     */
    private static List<Object> ids(String table) {
        return Fixture.rows(table).stream().map(r -> r.values().iterator().next()).collect(Collectors.toList());
    }

    /**
     * Returns the first FMoney cell, or null when the cube has none.
     */
    private static Map<String, Object> money() {
        return Fixture.rows("t_olap_cell").stream().filter(r -> "FMoney".equals(r.get("fmeasure"))).findFirst().orElse(null);
    }

    @Test
    void clearsTheGroupsTakingAuditedRowsOutOfTheCubeAndDroppingEmptyHeads() {
        Fixture.seed("{" + MODEL + ","
                + "'bcm_rptadjust': [{'id': 1001, " + HEAD + ", 'number': 'ADJ1', 'status': '2', 'entity': 13, 'belongorg': 13},"
                + " {'id': 1002, " + HEAD + ", 'number': 'ADJ2', 'status': '2', 'entity': 13, 'belongorg': 13},"
                + " {'id': 1003, " + HEAD + ", 'number': 'ADJ3', 'status': '1', 'entity': 13, 'belongorg': 13}],"
                + "'bcm_rptadjustdata': [{'id': 2001, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 22, 'summoney': 1, 'dseq': '1'},"
                + " {'id': 2002, 'adjust': 1001, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'process': 42, 'currency': 32, 'changetype': 91,"
                + "  'isdefaultcurrency': true, 'groupnum': '2', 'entity': 13, 'account': 23, 'summoney': 2, 'dseq': '1'},"
                + " {'id': 2003, 'adjust': 1002, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 40, 'summoney': 40, 'dseq': '1'},"
                + " {'id': 2004, 'adjust': 1003, " + ROW + ", 'entity': 14, 'account': 22, 'summoney': 3, 'dseq': '1'}]}");
        // Auditing 1002 first puts 40 in the cube, so the clear has a cell to take out as well as
        // rows to delete.
        AdjustCheckServiceHelper.doSysToMdd(1L, 51L, 61L, 71L, Arrays.asList(1002L), true);
        assertEquals(0, new java.math.BigDecimal("40").compareTo((java.math.BigDecimal) money().get("fvalue")));
        HashMultimap<Long, String> groups = HashMultimap.create();
        groups.put(1001L, "1");
        groups.put(1002L, "1");
        groups.put(1003L, "1");

        // The multimap pairs each head id with the group numbers to clear; 1003 is unaudited
        // (status 1), so its row has no cube cell behind it.
        AdjustClearServiceHelper.batchDeleteAutoAdjustGroup("test", 1L, 51L, 61L, 71L, groups);

        assertEquals(Arrays.asList(1001L), ids("t_bcm_rptadjust"));
        assertEquals(Arrays.asList(2002L), ids("t_bcm_rptadjustdata"));
        Map<String, Object> cell = money();
        // Passes whether the cell is removed or kept with a null value.
        assertEquals(null, cell == null ? null : cell.get("fvalue"));
        // The surviving head has its fdata reset to a single space.
        assertEquals(" ", Fixture.value("bcm_rptadjust", 1001, "fdata"));
    }
}
