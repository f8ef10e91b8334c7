package kd.fi.bcm.business.adjust.operation;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.Pair;

class AdjustBatchCreateCommonEntryOperationTest {

    private static final String ROWDATA = "'rowdata': '{\\\"Account\\\": %d, \\\"ChangeType\\\": 91}'";

    @Test
    void generatesAnAuditedEntryFromTheTemplateWithItsBalanceLine() {
        Fixture.seed("{" + MODEL + ","
                + "'bcm_papertemplate': [{'id': 801, 'model': 1, 'number': 'T01', 'name': 'tmpl1', 'process': 42, 'executeorder': 1,"
                + " 'adjsetting': [{'id': 811, 'bussnesstype': 'RPTADJUSTSELFLEVEL', 'balancetype': 1, 'journaltype': '1', 'multiplecurrency': '0'}],"
                + " 'comdimentry': [{'id': 821, 'seq': 1, 'dimension': 103, 'member': 32}, {'id': 823, 'seq': 2, 'dimension': 104, 'member': 42}],"
                + " 'spreaddimentry': [{'id': 831, 'seq': 1, 'dimension': 102}, {'id': 832, 'seq': 2, 'dimension': 108}],"
                + " 'adjentry': [{'id': 841, 'row': 1, 'dc': '1', 'value': 100, 'groupnum': 'A', " + String.format(ROWDATA, 22) + "},"
                + "  {'id': 842, 'row': 2, 'dc': '-1', 'formula': '60+20\\n5', 'groupnum': 'A', " + String.format(ROWDATA, 23) + "},"
                + "  {'id': 843, 'row': 3, 'dc': '-1', 'isbalance': true, 'groupnum': 'A', " + String.format(ROWDATA, 23) + "}]}],"
                + "'t_bcm_adjusttmplassign': [{'fid': 851, 'fmodelid': 1, 'ftemplateid': 801, 'fentityid': 13, 'ftemplatetype': '1', 'frange': 10}],"
                + "'t_bas_coderule': [{'fid': 1, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'CP-', 'fseqlength': 3, 'fnextseq': 1, 'fenable': '1'}]}");

        Pair<Integer, String> result = new AdjustBatchCreateCommonEntryOperation(new AdjustOperationContext(1L, 51L, 61L, 71L), 13L).generate();

        assertEquals(1, result.p1.intValue(), result.p2);
        Map<String, Object> head = Fixture.rows("t_bcm_rptadjust").get(0);
        assertEquals("CP-001", head.get("fnumber"));
        assertEquals("3", head.get("fstatus"));
        assertEquals("T01", head.get("fextendfrom"));
        List<String> rows = Fixture.rows("t_bcm_rptadjustdata").stream()
                .map(r -> r.get("faccountid") + ":" + ((BigDecimal) r.get("fsummoney")).stripTrailingZeros().toPlainString() + ":" + r.get("fgroupnum"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("22:100:G1.A", "23:-80:G1.A", "23:-5:G1.A", "23:-15:G1.A"), rows);
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) Fixture.rows("t_olap_cell").stream()
                .filter(r -> "FMoney".equals(r.get("fmeasure")) && ((String) r.get("fmembers")).contains("Account=A200")).findFirst().get().get("fvalue")));
    }

    @Test
    void aMergeProcessTemplateReadsTheCellsOfEachParentChildOrgWithV() {
        String cell = "{'fid': %d, 'fcube': 'M1', 'fmembers': 'Account=A100;ChangeType=CT01;Currency=CNY;Entity=%s;Period=M01;Process=ADJ;Scenario=S1;Year=FY2024', 'fmeasure': 'FMoney', 'fvalue': %d}";
        String model = MODEL.replaceAll("'number': '(C\\d)', ", "'number': '$1', 'longnumber': 'Entity!P1!$1', ");
        for (String dim : new String[]{"Entity:E", "Account:A", "Currency:C", "Process:BP", "Scenario:S", "Year:FY", "Period:P", "ChangeType:CT"}) {
            String[] d = dim.split(":");
            model = model.replace("'number': '" + d[0] + "', 'name'", "'number': '" + d[0] + "', 'shortnumber': '" + d[1] + "', 'name'");
        }
        Fixture.seed("{" + model
                + ", 'bcm_processmembertree': [{'id': 43, 'number': 'ADJ', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}],"
                + "'bcm_papertemplate': [{'id': 801, 'model': 1, 'number': 'T01', 'name': 'tmpl1', 'process': 43, 'executeorder': 1,"
                + " 'adjsetting': [{'id': 811, 'bussnesstype': 'RPTADJUSTSELFLEVEL', 'balancetype': 1, 'journaltype': '1', 'multiplecurrency': '0'}],"
                + " 'comdimentry': [{'id': 821, 'seq': 1, 'dimension': 103, 'member': 32}, {'id': 823, 'seq': 2, 'dimension': 104, 'member': 43}],"
                + " 'spreaddimentry': [{'id': 831, 'seq': 1, 'dimension': 102}, {'id': 832, 'seq': 2, 'dimension': 108}],"
                + " 'adjentry': [{'id': 841, 'row': 1, 'dc': '1', 'formula': 'V(\\u0027A.A100\\u0027)', 'groupnum': 'A', " + String.format(ROWDATA, 22) + "}]}],"
                + "'t_bcm_adjusttmplassign': [{'fid': 851, 'fmodelid': 1, 'ftemplateid': 801, 'fentityid': 12, 'ftemplatetype': '1', 'frange': 90}],"
                + "'t_bas_coderule': [{'fid': 1, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'CP-', 'fseqlength': 3, 'fnextseq': 1, 'fenable': '1'}],"
                + "'t_olap_cell': [" + String.format(cell, 901, "P1_C1", 2) + ", " + String.format(cell, 902, "P1_C2", 3) + "]}");

        Pair<Integer, String> result = new AdjustBatchCreateCommonEntryOperation(new AdjustOperationContext(1L, 51L, 61L, 71L), 12L).generate();

        assertEquals(1, result.p1.intValue(), result.p2);
        List<String> rows = Fixture.rows("t_bcm_rptadjustdata").stream()
                .map(r -> r.get("forgid") + ":" + ((BigDecimal) r.get("fsummoney")).stripTrailingZeros().toPlainString() + ":" + r.get("fgroupnum"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("13:2:G1.A", "14:3:G2.A"), rows);
    }

    @Test
    void aMergeProcessTemplateIsSkippedWhenItsMergeNodeIsSubmitted() {
        Fixture.seed("{" + MODEL
                + ", 'bcm_processmembertree': [{'id': 43, 'number': 'ADJ', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}],"
                + "'bcm_papertemplate': [{'id': 801, 'model': 1, 'number': 'T01', 'name': 'tmpl1', 'process': 43, 'executeorder': 1,"
                + " 'adjsetting': [{'id': 811, 'bussnesstype': 'RPTADJUSTSELFLEVEL', 'balancetype': 1, 'journaltype': '1', 'multiplecurrency': '0'}],"
                + " 'comdimentry': [{'id': 821, 'seq': 1, 'dimension': 103, 'member': 32}, {'id': 823, 'seq': 2, 'dimension': 104, 'member': 43}],"
                + " 'spreaddimentry': [{'id': 831, 'seq': 1, 'dimension': 102}, {'id': 832, 'seq': 2, 'dimension': 108}],"
                + " 'adjentry': [{'id': 841, 'row': 1, 'dc': '1', 'value': 7, 'groupnum': 'A', " + String.format(ROWDATA, 22) + "}]}],"
                + "'t_bcm_adjusttmplassign': [{'fid': 851, 'fmodelid': 1, 'ftemplateid': 801, 'fentityid': 12, 'ftemplatetype': '1', 'frange': 90}],"
                + "'bcm_mergecontrolstatus': [{'id': 861, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgnumber': 'P1', 'currencynumber': 'CNY', 'flowstatus': 'C'}],"
                + "'t_bas_coderule': [{'fid': 1, 'fbizobjectid': 'bcm_rptadjust', 'fprefix': 'CP-', 'fseqlength': 3, 'fnextseq': 1, 'fenable': '1'}]}");

        Pair<Integer, String> result = new AdjustBatchCreateCommonEntryOperation(new AdjustOperationContext(1L, 51L, 61L, 71L), 12L).generate();

        assertEquals(0, result.p1.intValue(), result.p2);
        assertEquals(0, Fixture.rows("t_bcm_rptadjust").size());
    }
}
