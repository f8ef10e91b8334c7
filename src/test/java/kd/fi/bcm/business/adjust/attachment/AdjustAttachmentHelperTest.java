/*
 * Checks how AdjustAttachmentHelper copies attachments onto the targets of a source-to-target id
 * map, where the attachments come from the adjustment that the source's share entry names in
 * shareadjust, and how clearAttachment deletes attachment rows by interior id.
 */
package kd.fi.bcm.business.adjust.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class AdjustAttachmentHelperTest {

    @Test
    void copiesTheAttachmentsOfTheSourceAShareHangsOn() {
        Fixture.seed("{'bcm_rptadjust': [{'id': 1001, 'model': 1, 'number': 'ADJ1', 'entrysource': '0'},"
                + " {'id': 1002, 'model': 1, 'number': 'SH1', 'entrysource': '1', 'shareentry': [{'id': 3001, 'shareorg': 13, 'shareadjust': 1001}]}],"
                + "'t_bos_attachment': [{'fid': 5001, 'finterid': '1001', 'fbilltype': 'bcm_rptadjust', 'fnumber': 'a1', 'fname': 'x.pdf'},"
                + " {'fid': 5002, 'finterid': '1002', 'fbilltype': 'bcm_rpt', 'fnumber': 'a2'}]}");

        // Key 1002 is the share and 1100 the new id: 1100 gets x.pdf, which is the attachment of
        // 1001 (the adjustment 1002's shareentry points to), not 1002's own row.
        AdjustAttachmentHelper.copyAttachment(Collections.singletonMap(1002L, 1100L));

        List<String> attachments = Fixture.rows("t_bos_attachment").stream()
                .map(r -> r.get("finterid") + ":" + r.get("fname")).collect(Collectors.toList());
        // The list is not sorted, so this also checks that the copy is appended after the two
        // seeded rows.
        assertEquals(Arrays.asList("1001:x.pdf", "1002:", "1100:x.pdf"), attachments);

        AdjustAttachmentHelper.clearAttachment(Arrays.asList(1001L, 1002L));

        // Only 1001's row is removed, because 1002's own row has bill type bcm_rpt and stays, as
        // does the copy at 1100.
        assertEquals(Arrays.asList("1002", "1100"), Fixture.rows("t_bos_attachment").stream().map(r -> r.get("finterid")).collect(Collectors.toList()));
    }

    @Test
    void everyCopiedShareOfOneSourceGetsTheAttachments() {
        Fixture.seed("{'bcm_rptadjust': [{'id': 1001, 'model': 1, 'number': 'ADJ1', 'entrysource': '0'},"
                + " {'id': 1002, 'model': 1, 'number': 'SH1', 'entrysource': '1', 'shareentry': [{'id': 3001, 'shareorg': 13, 'shareadjust': 1001}]},"
                + " {'id': 1003, 'model': 1, 'number': 'SH2', 'entrysource': '1', 'shareentry': [{'id': 3002, 'shareorg': 14, 'shareadjust': 1001}]}],"
                + "'t_bos_attachment': [{'fid': 5001, 'finterid': '1001', 'fbilltype': 'bcm_rptadjust', 'fnumber': 'a1', 'fname': 'x.pdf'}]}");
        Map<Long, Long> src2tar = new HashMap<>();
        src2tar.put(1002L, 1100L);
        src2tar.put(1003L, 1101L);

        // Two shares of the same source each get their own copy, and the rows are sorted before
        // comparing because HashMap iteration order is not fixed.
        AdjustAttachmentHelper.copyAttachment(src2tar);

        assertEquals(Arrays.asList("1001:x.pdf", "1100:x.pdf", "1101:x.pdf"), Fixture.rows("t_bos_attachment").stream()
                .map(r -> r.get("finterid") + ":" + r.get("fname")).sorted().collect(Collectors.toList()));
    }
}
