/*
 * Seeds three linkage mappings and runs the target-link repeat check on two saved heads for FY2024
 * M01. The check only warns: both heads still end up in the success list. A single message is
 * raised, for ADJ1, and it names mapping LM1.
 */
package kd.fi.bcm.business.adjust.operation;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.HEAD;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.ROW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.Fixture;

class AdjustCheckTarLinkRepeatOperationTest {

    @Test
    void warnsOnRowsMatchingTheTargetOfAnEffectiveMapping() {
        // LM1 applies to P1 (12) with entity range 90, and lists A200 at seq 1 with linkage type
        // '1' and A100 at seq 2 with type '2'. LM2 lists the same A100 target but applies to C2
        // (14). LM3 is effective only in FY2025 (62).
        Fixture.seed("{" + MODEL + ","
                + "'bcm_rptadjust': [{'id': 1001, " + HEAD + ", 'number': 'ADJ1', 'status': '2', 'entity': 13, 'belongorg': 13, 'sourcetype': '1'},"
                + " {'id': 1002, " + HEAD + ", 'number': 'ADJ2', 'status': '2', 'entity': 13, 'belongorg': 13, 'sourcetype': '2'}],"
                + "'bcm_rptadjustdata': [{'id': 2001, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 100, 'summoney': 100, 'dseq': '1'},"
                + " {'id': 2002, 'adjust': 1001, " + ROW + ", 'entity': 13, 'account': 23, 'credit': 100, 'summoney': -100, 'dseq': '2'},"
                + " {'id': 2003, 'adjust': 1002, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 5, 'summoney': 5, 'dseq': '1'}],"
                + "'bcm_linkagemapping': [{'id': 601, 'number': 'LM1', 'model': 1, 'status': '1',"
                + "  'entryentity': [{'id': 611, 'groupnum': 'G1', 'seq': 1, 'linkagetype': '1', 'account': 23, 'changetype': 91},"
                + "   {'id': 612, 'groupnum': 'G1', 'seq': 2, 'linkagetype': '2', 'account': 22, 'changetype': 91}],"
                + "  'effective': [{'id': 621, 'effectiveyear': 61, 'effectiveperiod': 71, 'applytype': '1'}],"
                + "  'applyentity': [{'id': 631, 'entitymeb': 12, 'entityrange': 90}]},"
                + " {'id': 602, 'number': 'LM2', 'model': 1, 'status': '1',"
                + "  'entryentity': [{'id': 613, 'groupnum': 'G1', 'seq': 2, 'linkagetype': '2', 'account': 22, 'changetype': 91}],"
                + "  'effective': [{'id': 622, 'effectiveyear': 61, 'effectiveperiod': 71, 'applytype': '1'}],"
                + "  'applyentity': [{'id': 632, 'entitymeb': 14, 'entityrange': 10}]},"
                + " {'id': 603, 'number': 'LM3', 'model': 1, 'status': '1',"
                + "  'entryentity': [{'id': 614, 'groupnum': 'G1', 'seq': 2, 'linkagetype': '2', 'account': 22, 'changetype': 91}],"
                + "  'effective': [{'id': 623, 'effectiveyear': 62, 'effectiveperiod': 71, 'applytype': '1'}]}]}");

        // Period 71 is M01, the period that LM1 and LM2 name in their effective entries.
        OperationResult result = new AdjustCheckTarLinkRepeatOperation(1L, 51L, 61L, 71L, Arrays.asList(1001L, 1002L)).excute();

        assertEquals(Arrays.asList(1001L, 1002L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().size());
        // Traced from the data: group number '1' comes from ROW, seq '1' is the dseq of row 2001
        // on A100, and '[LM1组G1序号2]' joins the mapping number, its group G1 and the seq 2 of its
        // A100 entry. ADJ2 also has an A100 row but carries sourcetype '2' and draws no message.
        assertEquals("ADJ1 : 分组号“1”下序号为“1”的分录，其目标联动类型为”[LM1组G1序号2]”。", result.getAllErrorInfo().get(0).getMessage());
    }
}
