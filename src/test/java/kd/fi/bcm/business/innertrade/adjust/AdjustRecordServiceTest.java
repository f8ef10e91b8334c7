/*
 * Tests that AdjustRecordService turns inner-trade report rows into elimination entries. The test
 * seeds a model, an inner-trade template and report, and an adjustment setting for business type
 * SALE, along with a numbering rule and an open period. It then runs the service for template 500
 * and checks what was written: one adjustment header, its debit and credit totals per
 * organisation, and the link mappings. TRADE is shared with IntrAdjustTaskTest.
 */
package kd.fi.bcm.business.innertrade.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.mergecontrol.MergeModel;

class AdjustRecordServiceTest {

    /** Inner-trade template 500 with field AMT (511), P1's report 601 with two SALE rows of C1 selling to C2, and a setting: C1 A100 debit, C2 A200 credit. */
    static final String TRADE = "'bcm_processmembertree': [{'id': 41, 'number': 'Process', 'model': 1, 'dimension': 104},"
            + " {'id': 46, 'number': 'ADJ', 'model': 1, 'dimension': 104, 'parent': 41}, {'id': 47, 'number': 'EJE', 'model': 1, 'dimension': 104, 'parent': 46, 'isleaf': true}],"
            + "'bcm_accountmembertree': [{'id': 21, 'number': 'Account', 'model': 1, 'dimension': 102},"
            + " {'id': 22, 'number': 'A100', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true, 'accountpart': [{'id': 24, 'isaccountoffset': true}]},"
            + " {'id': 23, 'number': 'A200', 'model': 1, 'dimension': 102, 'parent': 21, 'isleaf': true, 'accountpart': [{'id': 25, 'isaccountoffset': true}]}],"
            + "'bcm_icmembertree': [{'id': 81, 'number': 'InternalCompany', 'model': 1, 'dimension': 108, 'longnumber': 'InternalCompany'},"
            + " {'id': 82, 'number': 'ICEntity', 'model': 1, 'dimension': 108, 'parent': 81, 'longnumber': 'InternalCompany!ICEntity'},"
            + " {'id': 83, 'number': 'C1', 'model': 1, 'dimension': 108, 'parent': 82, 'isleaf': true, 'longnumber': 'InternalCompany!ICEntity!C1'},"
            + " {'id': 84, 'number': 'C2', 'model': 1, 'dimension': 108, 'parent': 82, 'isleaf': true, 'longnumber': 'InternalCompany!ICEntity!C2'}],"
            + "'bcm_papertemplate': [{'id': 500, 'model': 1, 'number': 'IT01', 'name': 'Inner trade'}],"
            + "'bcm_intrtemplatefield': [{'id': 511, 'template': 500, 'number': 'AMT', 'seq': 1}],"
            + "'bcm_intrreportentity': [{'id': 601, 'model': 1, 'papertemplate': 500, 'entity': 12, 'scenario': 51, 'year': 61, 'period': 71, 'currency': 32}],"
            + "'bcm_intrreportdata': [{'id': 611, 'report': 601, 'data': '{\\\"org.number\\\": \\\"C1\\\", \\\"ic.number\\\": \\\"C2\\\", \\\"INTR_001\\\": \\\"SALE\\\", \\\"AMT\\\": 120}'},"
            + " {'id': 612, 'report': 601, 'data': '{\\\"org.number\\\": \\\"C1\\\", \\\"ic.number\\\": \\\"C2\\\", \\\"INTR_001\\\": \\\"SALE\\\", \\\"AMT\\\": 30}'}],"
            + "'bcm_adjsetting': [{'id': 521, 'number': 'AS01', 'name': 'Sale elim', 'model': 1, 'templateid': 500, 'status': '1', 'businesstype': 'SALE', 'journaltype': '1', 'process': 47,"
            + " 'entryentity': [{'id': 531, 'seq': 1, 'accountdyn': 22, 'entity': '2', 'mycompany': '3', 'opcompany': '1', 'debit': '511'},"
            + " {'id': 532, 'seq': 2, 'accountdyn': 23, 'entity': '1', 'mycompany': '3', 'opcompany': '2', 'credit': '511'}]}],"
            + "'t_bas_coderule': [{'fid': 542, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'ADJ-', 'fseqlength': 3, 'fnextseq': 1}],"
            + "'bcm_periodsetting': [{'id': 1101, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'entity': 12, 'datastatus': true, 'entrystatus': true}]";

    @Test
    void tradeRowsOfASettingsBusinessTypeBecomeOneBalancedElimination() {
        // TRADE is appended after a comma, so it must continue the JSON object body that params()
        // returns.
        MergeModel.seed(MergeModel.params() + "," + TRADE);

        // The context's values match report 601's coordinates: model 1, entity 12, year 61, period
        // 71, scenario 51 and currency 32. Template 500 is the only template in the list.
        Map<String, String> result = new AdjustRecordService(new AdjustICContext(1L, 12L, 61L, 71L, 51L, 32L,
                Collections.singletonList(500L), "1")).generateAdjustInfo();

        // "0" means success; the returned message is shown if the assertion fails.
        assertEquals("0", result.get("code"), result.get("message"));
        assertEquals(1, Fixture.rows("bcm_rptadjust").size());
        // The prefix ADJ- plus sequence 1 padded to three digits gives ADJ-001.
        assertEquals("ADJ-001", Fixture.rows("bcm_rptadjust").get(0).get("fnumber"));
        List<Map<String, Object>> rows = Fixture.rows("bcm_rptadjustdata");
        // The debit side is totalled over data rows with forgid 13, which the test takes as C1;
        // that id is not one of the ids in TRADE.
        BigDecimal debitC1 = rows.stream().filter(r -> ((Number) r.get("forgid")).longValue() == 13L)
                .map(r -> (BigDecimal) r.get("fdebit")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The credit side is totalled the same way over forgid 14, taken as C2.
        BigDecimal creditC2 = rows.stream().filter(r -> ((Number) r.get("forgid")).longValue() == 14L)
                .map(r -> (BigDecimal) r.get("fcredit")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 120 + 30 = 150: both SALE rows are summed into one entry. Equal debit and credit totals
        // show it balances.
        assertEquals(0, new BigDecimal("150").compareTo(debitC1));
        assertEquals(0, new BigDecimal("150").compareTo(creditC2));
        // Three mapping rows are written for the single adjustment built from the two trade rows.
        assertEquals(3, Fixture.rows("bcm_linkadjust_mapping").size());
    }
}
