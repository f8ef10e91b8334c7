/*
 * Checks that auditing adjustment 1002 with doSysToMdd sets its status to 3, records user 1 as
 * reviewer, and writes each data row's summoney into the cube as an FMoney cell keyed by the
 * member numbers of the row's dimensions.
 */
package kd.fi.bcm.business.adjust.check;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.HEAD;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.ROW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class AdjustCheckServiceHelperTest {

    @Test
    void auditWritesTheRowsToTheCubeAndStampsTheHead() {
        Fixture.seed("{" + MODEL + ","
                + "'bcm_rptadjust': [{'id': 1002, " + HEAD + ", 'number': 'ADJ2', 'status': '2', 'entity': 13, 'belongorg': 13}],"
                + "'bcm_rptadjustdata': [{'id': 2003, 'adjust': 1002, " + ROW + ", 'entity': 13, 'account': 22, 'debit': 40, 'summoney': 40, 'dseq': '1'},"
                + " {'id': 2004, 'adjust': 1002, " + ROW + ", 'entity': 14, 'account': 23, 'credit': 40, 'summoney': -40, 'dseq': '2'}]}");

        // The ids 1, 51, 61 and 71 match the model, scenario, year and period that the seeded rows
        // carry.
        AdjustCheckServiceHelper.doSysToMdd(1L, 51L, 61L, 71L, Arrays.asList(1002L), true);

        assertEquals("3", Fixture.value("bcm_rptadjust", 1002, "fstatus"));
        assertEquals(1L, ((Number) Fixture.value("bcm_rptadjust", 1002, "freviewerid")).longValue());
        // Keyed by the full member string, so each cell is found by its key whatever order the
        // cube table returns.
        Map<String, BigDecimal> money = new TreeMap<>();
        Fixture.rows("t_olap_cell").stream().filter(r -> "FMoney".equals(r.get("fmeasure")))
                .forEach(r -> money.put((String) r.get("fmembers"), (BigDecimal) r.get("fvalue")));
        assertEquals(2, money.size());
        // The debit row (entity 13, account 22) lands as +40 and the credit row (entity 14,
        // account 23) as -40, with member numbers C1, A100, C2 and A200 in place of ids; compareTo
        // ignores scale.
        assertEquals(0, new BigDecimal("40").compareTo(money.get("Account=A100;ChangeType=CT01;Currency=CNY;Entity=C1;Period=M01;Process=IRpt;Scenario=S1;Year=FY2024")));
        assertEquals(0, new BigDecimal("-40").compareTo(money.get("Account=A200;ChangeType=CT01;Currency=CNY;Entity=C2;Period=M01;Process=IRpt;Scenario=S1;Year=FY2024")));
    }
}
