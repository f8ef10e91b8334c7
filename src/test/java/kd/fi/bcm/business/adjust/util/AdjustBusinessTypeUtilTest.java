/*
 * Checks how business types are read from the CM005 preset parameter of a model. It seeds a leaf
 * process member EJE and three stored types. It then checks both the full type map and the combo
 * list offered for a leaf org.
 */
package kd.fi.bcm.business.adjust.util;

import static kd.fi.bcm.business.adjust.operation.AdjustTestModel.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboItem;
import kd.fi.bcm.Fixture;

class AdjustBusinessTypeUtilTest {

    @Test
    void repairsTheStoredTypesAndKeepsOnlyShownReportTypesForALeafOrg() {
        // The params JSON is escaped twice because it is nested inside a quoted string of the
        // seed. RADJ is stored with isshow false, while EADJ and PADJ are shown.
        String params = "{\\\"entryentity\\\": [{\\\"businesstypevalue\\\": \\\"EADJ\\\", \\\"isshow\\\": true, \\\"showname\\\": {\\\"zh_CN\\\": \\\"E\\\"}},"
                + " {\\\"businesstypevalue\\\": \\\"RADJ\\\", \\\"isshow\\\": false, \\\"showname\\\": {\\\"zh_CN\\\": \\\"R\\\"}},"
                + " {\\\"businesstypevalue\\\": \\\"PADJ\\\", \\\"isshow\\\": true, \\\"showname\\\": {\\\"zh_CN\\\": \\\"P\\\"}}]}";
        Fixture.seed("{" + MODEL.replace("'bcm_processmembertree': [", "'bcm_processmembertree': [{'id': 44, 'number': 'EJE', 'model': 1, 'dimension': 104, 'parent': 41, 'isleaf': true}, ")
                + ",'epbs_preset_param': [{'id': 1, 'number': 'CM005', 'isolate': true, 'entryentity': [{'id': 2, 'model': 1, 'params': '" + params + "'}]}]}");

        // The key order is checked, not just the set. The stored EADJ and RADJ come first, then
        // six level types; PADJ does not appear although it was stored.
        assertEquals(Arrays.asList("EADJ", "RADJ", "ADJUSTSELFLEVEL", "OFFSETSELFLEVEL", "ADJUSTSUBLEVEL", "ADJUSTOFFSETLEVEL", "ADJUSTCONTRIBUTIONLEVEL", "ADJUSTLAYERLEVEL"),
                AdjustBusinessTypeUtil.getBizType(1L).keySet().stream().collect(Collectors.toList()));
        List<String> leafTypes = AdjustBusinessTypeUtil.getConfigCM005ComboEditList(1L, true, true).stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        // Only EADJ remains, because RADJ is hidden and PADJ is not among the model's types at
        // all.
        assertEquals(Arrays.asList("EADJ"), leafTypes);
    }
}
