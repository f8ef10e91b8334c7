/*
 * Builds check record CR1 in memory from template 501 and drives diffProcess on one group to see
 * how the gap between the two sides is written. record() seeds the shared model only so that
 * CheckTmpl.load can find the template, then wires three entries to that template's lines. Tests
 * read the outcome straight off the entries and the record-type map, with nothing persisted.
 */
package kd.fi.bcm.business.check.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.check.CheckData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.enums.CheckRecordTypeEnum;

class CheckRecordTest {

    /** CR1 in memory: own debit 100 on 1122 (line 701), opposite credit (line 702) and the empty difference line. */
    private static CheckRecord record(BigDecimal opposite) {
        Fixture.seed("{" + CheckData.MODEL + "}");
        CheckTmpl tmpl = CheckTmpl.load(501L);
        CheckRecord r = new CheckRecord();
        r.setTmpl(tmpl);
        r.setModelid(1L);
        r.setOrgmap(Collections.singletonMap("C1&C2", "G1"));
        // An empty mutable map, since diffProcess is expected to store the group's record type in
        // it.
        r.setRecordTypeEnumMap(new HashMap<>());
        List<CheckRecord.Entry> entries = new ArrayList<>();
        entries.add(line(r, tmpl, 1101L, 701L, true, 1, new BigDecimal("100"), BigDecimal.ZERO));
        entries.add(line(r, tmpl, 1102L, 702L, false, 0, BigDecimal.ZERO, opposite));
        // The dc of -1 and the null amounts mark the difference line as empty until diffProcess
        // fills it.
        CheckRecord.Entry di = line(r, tmpl, 1103L, 703L, true, -1, null, null);
        di.setDi(true);
        entries.add(di);
        r.setEntries(entries);
        return r;
    }

    private static CheckRecord.Entry line(CheckRecord r, CheckTmpl tmpl, long id, long tmplEntry, boolean ab, int dc, BigDecimal debit, BigDecimal credit) {
        // Entry is an inner class, so each instance must be created through its owning record.
        CheckRecord.Entry e = r.new Entry();
        e.setId(id);
        e.setTmplEntry(tmpl.getEntry(tmplEntry));
        e.setAb(ab);
        e.setDc(dc);
        e.setEntrydebit(debit);
        e.setEntrycredit(credit);
        return e;
    }

    @Test
    void biggerSideDifferenceFillsTheDifferenceLineOnTheSmallerSide() {
        CheckRecord r = record(new BigDecimal("90"));
        // All lines share one group, so the first line's group identifies the whole set.
        String group = r.getEntries().get(0).getGroup();

        // Own side 100 against opposite 90 leaves a gap of 10, expected on the smaller, opposite
        // side. The difference line therefore turns to credit (dc 0), leaves the own side (ab
        // false) and swaps its two company numbers.
        r.diffProcess(group, new BigDecimal("100"), new BigDecimal("90"), 1, 1);

        CheckRecord.Entry di = r.getEntries().get(2);
        assertEquals(0, di.getDc());
        assertEquals(0, new BigDecimal("10").compareTo(di.getEntrycredit()));
        assertEquals(false, di.isAb());
        assertEquals(73L, di.getEntrydebitaccout());
        assertEquals("C2", di.getEntrymycompanynumber());
        assertEquals("C1", di.getEntrycompanynumber());
        assertEquals(2, di.getDiffType());
        assertEquals(CheckRecordTypeEnum.NORMAL, r.getRecordTypeEnumMap().get(group));
    }

    @Test
    void directMergeMarksEveryLineMergedAndFillsNothing() {
        CheckRecord r = record(new BigDecimal("90"));
        String group = r.getEntries().get(0).getGroup();

        // With 5 and 0 as the last two arguments, every line is expected to be flagged merged. The
        // difference line keeps dc -1, so no amount is filled.
        r.diffProcess(group, new BigDecimal("100"), new BigDecimal("90"), 5, 0);

        assertTrue(r.getEntries().stream().allMatch(CheckRecord.Entry::isMerge));
        assertEquals(-1, r.getEntries().get(2).getDc());
    }
}
