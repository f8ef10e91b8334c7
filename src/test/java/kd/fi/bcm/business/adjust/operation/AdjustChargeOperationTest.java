/*
 * Runs the charge operation on two seeded adjustment heads and checks what it writes. Head 1001
 * (status '3') is copied into a new head in period M02. Head 1002 (status '2') is refused with a
 * message and gets no copy. The copy's rows carry the source amounts with their sign turned.
 */
package kd.fi.bcm.business.adjust.operation;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.HEAD;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.ROW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.Fixture;

class AdjustChargeOperationTest {

    @Test
    void copiesAuditedEntriesToTheTargetPeriodWithAmountsNegated() {
        Fixture.seed("{" + MODEL + ","
                + "'bcm_rptadjust': [{'id': 1001, " + HEAD + ", 'number': 'ADJ1', 'name': 'n1', 'status': '3', 'entity': 13, 'belongorg': 13, 'sourcetype': '1'},"
                + " {'id': 1002, " + HEAD + ", 'number': 'ADJ2', 'status': '2', 'entity': 13, 'belongorg': 13, 'sourcetype': '1'}],"
                + "'bcm_rptadjustdata': [{'id': 2001, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 100, 'summoney': 100, 'dseq': '1'},"
                + " {'id': 2002, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 23, 'credit': 100, 'summoney': -100, 'dseq': '2'},"
                + " {'id': 2003, 'adjust': 1002, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 5, 'summoney': 5, 'dseq': '1'}],"
                + "'t_bas_coderule': [{'fid': 1, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'CHG-', 'fseqlength': 3, 'fnextseq': 1, 'fenable': '1'}]}");

        // The arguments match the seeded model 1, scenario S1 (51), year FY2024 (61) and target
        // period M02 (72), while both source heads sit in M01 (71).
        OperationResult result = new AdjustChargeOperation(1L, 51L, 61L, 72L, Arrays.asList(1001L, 1002L)).excute();

        assertEquals(Arrays.asList(1001L), result.getSuccessPkIds());
        assertEquals("ADJ2 : 只有已审核的分录可以冲销。", result.getAllErrorInfo().get(0).getMessage());
        // Reads the third head row, the first one after the two seeded heads 1001 and 1002.
        Map<String, Object> charge = Fixture.rows("t_bcm_rptadjust").get(2);
        // The code rule seeds prefix 'CHG-', sequence length 3 and next value 1, so the first
        // number drawn is 'CHG-' followed by '001'.
        assertEquals("CHG-001", charge.get("fnumber"));
        assertEquals("4", charge.get("fsourcetype"));
        assertEquals(1001L, ((Number) charge.get("fextend")).longValue());
        assertEquals(72L, ((Number) charge.get("fperiodid")).longValue());
        // The description names the source's number, name, year and period, so it shows M01 even
        // though the copy is filed under M02.
        assertEquals("源分录信息:ADJ1, n1, FY2024, M01", charge.get("fdescription"));
        List<Map<String, Object>> rows = Fixture.rows("t_bcm_rptadjustdata").stream()
                .filter(r -> r.get("fadjustid").equals(charge.get("fid"))).collect(Collectors.toList());
        assertEquals(2, rows.size());
        // Row 2001 had debit 100 and row 2002 had summoney -100; compareTo is used so a stored
        // value such as -100.00 still matches despite its scale.
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) rows.get(0).get("fdebit")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) rows.get(1).get("fsummoney")));
    }
}
