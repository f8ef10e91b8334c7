/*
 * Checks that two temporary traces saved for one cell are merged into a single stored
 * bcm_isdatatrace_from row, which a second service instance reads back. The values 100 and 20.5
 * add up to 120.5, and the formulas join as [a]+[b].
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;

class DataTrace2FromServiceTest {

    @Test
    void mergesTracesOfACellAndReadsThemBack() {
        // Each dimension names its storage column through fieldmapped; Stage uses dim1.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_dimension': ["
                + "{'id': 101, 'number': 'Entity', 'model': 1, 'fieldmapped': 'entity'}, {'id': 103, 'number': 'Year', 'model': 1, 'fieldmapped': 'year'},"
                + "{'id': 104, 'number': 'Period', 'model': 1, 'fieldmapped': 'period'}, {'id': 106, 'number': 'Stage', 'model': 1, 'fieldmapped': 'dim1'}]}");
        Map<String, String> cell = new HashMap<>();
        cell.put("Entity", "E1");
        cell.put("Year", "FY2024");
        cell.put("Period", "M01");
        cell.put("Stage", "S1");
        DataTrace2FromService service = new DataTrace2FromService(1L, 7L);
        service.saveCellDataTemp(cell, trace("100", "a"), 2);
        service.saveCellDataTemp(cell, trace("20.5", "b"), 2);
        // The two temporary saves for the same cell map are expected to yield a single row once
        // this call has run.
        service.saveCellDataPremanent();

        assertEquals(1, Fixture.rows("bcm_isdatatrace_from").size());
        DataTraceFrom read = new DataTrace2FromService(1L, 8L).queryDataTraceFrom(cell);
        assertEquals("120.5", read.getM());
        assertEquals("[a]+[b]", read.getD());
        // Index 1 is the second trace's item, and its S value is the 2 passed to saveCellDataTemp.
        assertEquals(2, read.getDf().get(1).getS());
    }

    /**
     * Builds a trace holding a value and a formula, plus one item carrying the same formula.
     */
    private static DataTraceFrom trace(String value, String formula) {
        DataTraceFrom from = new DataTraceFrom();
        from.setM(value);
        from.setD(formula);
        DataTraceFromItem item = new DataTraceFromItem();
        item.setD(formula);
        from.getDf().add(item);
        return from;
    }
}
