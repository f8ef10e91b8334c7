/*
 * Checks that AddExtendPreDataUpgradeService adds an INTR_000 extend node only to models that lack
 * one. Model 1 lacks it and model 2 already has it. For model 1 the upgrade creates an enum item
 * with two values, an extend member, and a structure node under INTR with one language row. It
 * links that node to model 1's INTR_CONSOL extends model and fills a blank description. The
 * remaining tests check that a second run adds nothing and that a failure rolls everything back
 * while the upgrade still reports success.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class AddExtendPreDataUpgradeServiceTest {

    /**
     * Under parent 81, the highest sequence number is 7 and the mapped fields are textext12 and
     * numext1. Model 2 already has INTR_000 (91), linked to its INTR_CONSOL (97).
     */
    private static final String DATA = "{'bcm_dimension_ext': [{'id': 71, 'model': 1}, {'id': 72, 'model': 2}],"
            + "'bcm_structofextend': ["
            + "  {'id': 81, 'model': 1, 'dimension': 71, 'number': 'INTR', 'longnumber': 'Extends!INTR', 'seq': 1},"
            + "  {'id': 82, 'model': 1, 'dimension': 71, 'number': 'INTR_001', 'longnumber': 'Extends!INTR!INTR_001', 'seq': 7, 'parent': 81, 'fieldmapped': 'textext12'},"
            + "  {'id': 83, 'model': 1, 'dimension': 71, 'number': 'INTR_002', 'longnumber': 'Extends!INTR!INTR_002', 'seq': 2, 'parent': 81, 'fieldmapped': 'numext1'},"
            + "  {'id': 91, 'model': 2, 'dimension': 72, 'number': 'INTR_000', 'longnumber': 'Extends!INTR!INTR_000', 'seq': 2, 'fieldmapped': 'textext1'}],"
            + "'t_bcm_extendsmodel': [{'fid': 95, 'fmodelid': 1, 'fnumber': 'INTR_CONSOL', 'fdescription': ' '},"
            + "  {'fid': 96, 'fmodelid': 1, 'fnumber': 'INTR_SALE', 'fdescription': 'mine'},"
            + "  {'fid': 97, 'fmodelid': 2, 'fnumber': 'INTR_CONSOL', 'fdescription': 'x'}],"
            + "'bcm_extmodelfield': [{'id': 98, 'extmodel': 97, 'extfield': 91}]}";

    @Test
    void presetsIntr000ForModelsLackingItAndLinksItToIntrConsol() {
        Fixture.seed(DATA);
        new AddExtendPreDataUpgradeService().upgrade();

        List<Map<String, Object>> items = Fixture.rows("t_bcm_enumitem");
        assertEquals(1, items.size());
        assertEquals(1L, items.get(0).get("fmodelid"));
        Object itemId = items.get(0).get("fid");
        List<Map<String, Object>> values = Fixture.rows("t_bcm_enumvalue");
        assertEquals(2, values.size());
        assertEquals(itemId, values.get(0).get("fenumitemid"));
        List<Map<String, Object>> members = Fixture.rows("t_bcm_membofextend");
        assertEquals(1, members.size());
        assertEquals("INTR_000", members.get(0).get("fnumber"));
        Map<String, Object> node = newNode();
        assertEquals(81L, node.get("fparentid"));
        // The new node's sequence is 8, one above the highest sibling (7). Its field is textext13,
        // the next text field after textext12.
        assertEquals(8, node.get("fseq"));
        assertEquals("textext13", node.get("ffieldmapped"));
        // The node stores the new enum item's id as a string in fvalue.
        assertEquals(String.valueOf(itemId), node.get("fvalue"));
        assertEquals(members.get(0).get("fid"), node.get("fmemberid"));
        assertEquals(1, Fixture.rows("t_bcm_structofextend_l").size());
        List<Map<String, Object>> links = Fixture.rows("t_bcm_extmodelfield").stream()
                .filter(r -> ((Number) r.get("fextmodelid")).longValue() == 95L).collect(Collectors.toList());
        assertEquals(1, links.size());
        assertEquals(node.get("fid"), links.get(0).get("fextfield"));
        // The description " " of model 95 is replaced with the preset text, while 96's own
        // description "mine" is kept.
        assertEquals("系统预置", Fixture.value("t_bcm_extendsmodel", 95, "fdescription"));
        assertEquals("mine", Fixture.value("t_bcm_extendsmodel", 96, "fdescription"));
    }

    @Test
    void aSecondRunAddsNothing() {
        Fixture.seed(DATA);
        new AddExtendPreDataUpgradeService().upgrade();
        new AddExtendPreDataUpgradeService().upgrade();

        assertEquals(1, Fixture.rows("t_bcm_enumitem").size());
        assertEquals(1, Fixture.rows("t_bcm_membofextend").size());
        // Five rows means the four seeded rows plus the single node added by the first run.
        assertEquals(5, Fixture.rows("t_bcm_structofextend").size());
        assertEquals(2, Fixture.rows("t_bcm_extmodelfield").size());
    }

    @Test
    void aFailureIsSwallowedAndWritesNoPresetData() {
        // Changing numext1 to textextA gives the seed a field mapping without a numeric suffix.
        // The run is expected to fail internally yet still report success.
        Fixture.seed(DATA.replace("'fieldmapped': 'numext1'", "'fieldmapped': 'textextA'"));
        Map<String, Object> result = new AddExtendPreDataUpgradeService().upgrade();

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(0, Fixture.rows("t_bcm_enumitem").size());
        assertEquals(0, Fixture.rows("t_bcm_membofextend").size());
        // Only the seeded link 98 remains, so nothing from the failed run was written.
        assertEquals(1, Fixture.rows("t_bcm_extmodelfield").size());
    }

    /**
     * Finds model 1's INTR_000 node and throws AssertionError if the upgrade did not create it.
     */
    private static Map<String, Object> newNode() {
        return Fixture.rows("t_bcm_structofextend").stream()
                .filter(r -> "INTR_000".equals(r.get("fnumber")) && ((Number) r.get("fmodelid")).longValue() == 1L)
                .findFirst().orElseThrow(AssertionError::new);
    }
}
