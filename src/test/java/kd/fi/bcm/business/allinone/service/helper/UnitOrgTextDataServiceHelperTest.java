/*
 * Seeds data-cover records for two orgs, resets the text data of one org and reads back the text
 * cells written to the OLAP cell table. Only C1's two records become cells, and a dimension absent
 * from a record's json is filled with its none member.
 */
package kd.fi.bcm.business.allinone.service.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.mergecontrol.MergeModel;

class UnitOrgTextDataServiceHelperTest {

    @Test
    void theOrgsTextRowsAreWrittenToTheCubeWithTheNoneMemberForMissingDimensions() {
        // Template for one record. The json column is escaped twice, once for Java and once for
        // the single-quoted seed text.
        String row = "{'id': %d, 'cube': 'M1', 'org': '%s', 'scene': 'S1', 'year': 'FY2024', 'period': 'M01', 'currency': 'CNY', 'json': '%s', 'data': '%s'}";
        MergeModel.seed("'bcm_datacoverrecord': [" + String.format(row, 901, "C1", "{\\\"Account\\\": \\\"A100\\\", \\\"Process\\\": \\\"IRpt\\\"}", "note")
                + "," + String.format(row, 902, "C1", "{\\\"Account\\\": \\\"A100\\\"}", "no process")
                + "," + String.format(row, 903, "C2", "{\\\"Account\\\": \\\"A100\\\"}", "other org") + "]");

        UnitOrgTextDataServiceHelper.resetTextDataById(1L, 13L, 51L, 61L, 71L, 32L);

        Map<String, Object> texts = new TreeMap<>();
        // Keeps only FMoney measure cells, keyed by the cell's member string in sorted order, so
        // the asserted keys do not depend on row order.
        Fixture.rows("t_olap_cell").stream().filter(r -> "FMoney".equals(r.get("fmeasure")))
                .forEach(r -> texts.put((String) r.get("fmembers"), r.get("ftext")));
        assertEquals(2, texts.size());
        assertEquals("note", texts.get("Account=A100;Currency=CNY;Entity=C1;InternalCompany=ICNone;Period=M01;Process=IRpt;Scenario=S1;Year=FY2024"));
        assertEquals("no process", texts.get("Account=A100;Currency=CNY;Entity=C1;InternalCompany=ICNone;Period=M01;Process=PNone;Scenario=S1;Year=FY2024"));
    }
}
