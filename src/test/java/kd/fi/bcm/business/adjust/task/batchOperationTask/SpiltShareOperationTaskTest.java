/*
 * Runs the split-share task on one head with status '3' on the merge node G and checks three
 * outputs. It expects a new share head owned by the merge org P1, a link row from the source head
 * to that share, and a money cell written to the cube for C1 on A100. The seed builds its own
 * model with an extra level, G above P1, and a CADJ process in place of the IRpt used by the other
 * tests.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

class SpiltShareOperationTaskTest {

    /**
     * Shared tail of every dimension record: model 1 and the system-dimension flag.
     */
    private static final String DIM = "'model': 1, 'issysdimension': true";
    /**
     * Rows point at process 43 (CADJ) and carry merge 15, the node G that the source head belongs
     * to.
     */
    private static final String ROW = "'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'process': 43, 'currency': 32, 'changetype': 91, 'isdefaultcurrency': true, 'groupnum': '1', 'merge': 15";

    @Test
    void sharesAnAuditedEntryToTheMergeNodeAndWritesTheShareToTheCube() {
        // Entities carry longnumber paths such as 'Entity!G!P1!C1'. Head 1001 sits on G (15), and
        // its rows debit C1 on A100 with 100 and credit C2 on A200 with 100. The code rule seeds
        // prefix 'SH-' with sequence length 3 and next value 1.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'membermodel': 'bcm_entitymembertree', 'fieldmapped': 'entity', 'dseq': 1, " + DIM + "},"
                + " {'id': 102, 'number': 'Account', 'membermodel': 'bcm_accountmembertree', 'fieldmapped': 'account', 'dseq': 2, " + DIM + "},"
                + " {'id': 103, 'number': 'Currency', 'membermodel': 'bcm_currencymembertree', 'fieldmapped': 'currency', 'dseq': 3, " + DIM + "},"
                + " {'id': 104, 'number': 'Process', 'membermodel': 'bcm_processmembertree', 'fieldmapped': 'process', 'dseq': 4, " + DIM + "},"
                + " {'id': 105, 'number': 'Scenario', 'membermodel': 'bcm_scenemembertree', 'fieldmapped': 'scenario', 'dseq': 5, " + DIM + "},"
                + " {'id': 106, 'number': 'Year', 'membermodel': 'bcm_fymembertree', 'fieldmapped': 'year', 'dseq': 6, " + DIM + "},"
                + " {'id': 107, 'number': 'Period', 'membermodel': 'bcm_periodmembertree', 'fieldmapped': 'period', 'dseq': 7, " + DIM + "},"
                + " {'id': 108, 'number': 'ChangeType', 'membermodel': 'bcm_changetypemembertree', 'fieldmapped': 'changetype', 'dseq': 8, " + DIM + "}],"
                + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'longnumber': 'Entity', 'model': 1, 'dimension': 101},"
                + " {'id': 15, 'number': 'G', 'longnumber': 'Entity!G', 'model': 1, 'dimension': 101, 'parent': 11, 'currency': 32},"
                + " {'id': 12, 'number': 'P1', 'longnumber': 'Entity!G!P1', 'model': 1, 'dimension': 101, 'parent': 15, 'currency': 32},"
                + " {'id': 13, 'number': 'C1', 'longnumber': 'Entity!G!P1!C1', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true, 'currency': 32},"
                + " {'id': 14, 'number': 'C2', 'longnumber': 'Entity!G!P1!C2', 'model': 1, 'dimension': 101, 'parent': 12, 'isleaf': true, 'currency': 32}],"
                + "'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102},"
                + " {'id': 22, 'number': 'A100', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true, 'drcrdirect': '1', 'datatype': '1'},"
                + " {'id': 23, 'number': 'A200', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true, 'drcrdirect': '1', 'datatype': '1'}],"
                + "'bcm_currencymembertree': [{'id': 31, 'number': 'Currency', 'model': 1, 'dimension': 103}, {'id': 32, 'number': 'CNY', 'model': 1, 'dimension': 103, 'parent': 31, 'isleaf': true}],"
                + "'bcm_processmembertree': [{'id': 41, 'number': 'Process', 'model': 1, 'dimension': 104}, {'id': 43, 'number': 'CADJ', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}],"
                + "'bcm_scenemembertree': [{'id': 50, 'number': 'Scenario', 'model': 1, 'dimension': 105}, {'id': 51, 'number': 'S1', 'model': 1, 'dimension': 105, 'parent': 50, 'isleaf': true}],"
                + "'bcm_fymembertree': [{'id': 60, 'number': 'Year', 'model': 1, 'dimension': 106}, {'id': 61, 'number': 'FY2024', 'model': 1, 'dimension': 106, 'parent': 60, 'isleaf': true}],"
                + "'bcm_periodmembertree': [{'id': 70, 'number': 'Period', 'model': 1, 'dimension': 107}, {'id': 71, 'number': 'M01', 'model': 1, 'dimension': 107, 'parent': 70, 'isleaf': true}],"
                + "'bcm_changetypemembertree': [{'id': 90, 'number': 'ChangeType', 'model': 1, 'dimension': 108}, {'id': 91, 'number': 'CT01', 'model': 1, 'dimension': 108, 'parent': 90, 'isleaf': true}],"
                + "'bcm_rptadjust': [{'id': 1001, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'process': 'CADJ', 'number': 'ADJ1', 'status': '3',"
                + "  'entity': 15, 'belongorg': 15, 'entrysource': '0', 'sourcetype': '1'}],"
                + "'bcm_rptadjustdata': [{'id': 2001, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 100, 'summoney': 100, 'dseq': '1'},"
                + " {'id': 2002, 'adjust': 1001, " + ROW + ", 'entity': 14, 'account': 23, 'credit': 100, 'summoney': -100, 'dseq': '2'}],"
                + "'t_bas_coderule': [{'fid': 1, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'SH-', 'fseqlength': 3, 'fnextseq': 1, 'fenable': '1'}]}");

        // The context carries model 1, scenario S1, FY2024 and M01, and the parameter map names P1
        // (12), one level below the head's org G, under the key mergeorg.
        AdjRecordLog log = new SpiltShareOperationTask().excute(new AdjustOperationContext(1L, 51L, 61L, 71L), Arrays.asList(1001L),
                Collections.singletonMap("mergeorg", 12L));

        // The log's message is passed as the failure text so a failed share shows why.
        assertEquals(1, log.getSuccessCount(), log.getMessage());
        // Index 1 is the row added after the one seeded head.
        Map<String, Object> share = Fixture.rows("t_bcm_rptadjust").get(1);
        // Prefix 'SH-' plus the first sequence value padded to three digits gives 'SH-001'.
        assertEquals("SH-001", share.get("fnumber"));
        assertEquals("3", share.get("fstatus"));
        assertEquals(12L, ((Number) share.get("fbelongorg")).longValue());
        // The share-entry row whose fid is the source id 1001 must point, through fshareadjustid,
        // at the new head and must be the only such row.
        List<Object> shareEntry = Fixture.rows("t_bcm_adjustshareentry").stream().filter(r -> ((Number) r.get("fid")).longValue() == 1001L)
                .map(r -> r.get("fshareadjustid")).collect(Collectors.toList());
        assertEquals(Arrays.asList(share.get("fid")), shareEntry);
        // Looks for an FMoney cell whose member text includes Entity=P1_C1, the merge org and the
        // row's entity joined by an underscore; get() throws and fails the test if no such cell
        // was written.
        Map<String, Object> cell = Fixture.rows("t_olap_cell").stream().filter(r -> "FMoney".equals(r.get("fmeasure"))
                && ((String) r.get("fmembers")).contains("Entity=P1_C1")).findFirst().get();
        assertTrue(((String) cell.get("fmembers")).contains("Account=A100"));
        // The value is the 100 debited on row 2001 for C1 and A100, and compareTo ignores the
        // scale of the stored BigDecimal.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) cell.get("fvalue")));
    }
}
