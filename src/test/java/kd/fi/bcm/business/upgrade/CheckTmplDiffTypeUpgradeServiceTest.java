/*
 * Checks the upgrade that turns each check template's old difference mode into a mode plus a
 * difference method, rewrites the diffmodetype tokens in its formula, and adds a difference-method
 * column to check report layouts that lack one. Both tests seed the same data. The first runs the
 * full upgrade and reads each template back as mode|method|formula. The second calls the per-model
 * step twice to show that a repeat changes nothing.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class CheckTmplDiffTypeUpgradeServiceTest {

    /**
     * Templates 11 to 15 each start from a different mode with a blank method. Template 16 already
     * has method 2. Layout 31 has only a diffmode column, while layout 32 has both columns.
     */
    private static final String DATA = "{'bcm_model': [{'id': 1, 'number': 'M1', 'reporttype': '1'}],"
            + "'t_bcm_checktmpl': ["
            + "{'fid': 11, 'fmodelid': 1, 'fdiffmode': '1', 'fdiffmethod': '', 'fcheckconfig': '', 'fdiffmodeformula': 'CVT(\\\"diffmodetype@1\\\")'},"
            + "{'fid': 12, 'fmodelid': 1, 'fdiffmode': '6', 'fdiffmethod': ' ', 'fcheckconfig': ',8,', 'fdiffmodeformula': 'CVT(\\\"diffmodetype@6\\\")+CVT(\\\"diffmodetype@11\\\")'},"
            + "{'fid': 13, 'fmodelid': 1, 'fdiffmode': '7', 'fdiffmethod': ''},"
            + "{'fid': 14, 'fmodelid': 1, 'fdiffmode': '11', 'fdiffmethod': ''},"
            + "{'fid': 15, 'fmodelid': 1, 'fdiffmode': '3', 'fdiffmethod': ''},"
            + "{'fid': 16, 'fmodelid': 1, 'fdiffmode': '6', 'fdiffmethod': '2', 'fdiffmodeformula': 'CVT(\\\"diffmodetype@6\\\")'}],"
            + "'bcm_checkrptlot': ["
            + "{'id': 31, 'model': 1, 'entryentity': [{'id': 311, 'columnnumber': 'diffmode', 'isshow': true, 'sortorder': 4}]},"
            + "{'id': 32, 'model': 1, 'entryentity': [{'id': 321, 'columnnumber': 'diffmode'}, {'id': 322, 'columnnumber': 'diffmethod'}]}]}";

    @Test
    void migratesModesMethodsFormulasAndLayoutsOfTheModelsTemplates() {
        Fixture.seed(DATA);
        new CheckTmplDiffTypeUpgradeService().upgrade();

        assertEquals("1|1|CVT(\"diffmodetype@1.1\")", tmpl(11));
        // Mode 6 with a blank method becomes mode 1 with method 3. Each token in the formula is
        // rewritten on its own: @6 becomes @6.3 and @11 becomes @1.4.
        assertEquals("1|3|CVT(\"diffmodetype@6.3\")+CVT(\"diffmodetype@1.4\")", tmpl(12));
        // Templates 13 to 15 have no seeded formula, which reads back as a single space.
        assertEquals("2|2| ", tmpl(13));
        assertEquals("1|4| ", tmpl(14));
        assertEquals("3|0| ", tmpl(15));
        // A template whose method is already filled in stays as seeded, even with mode 6.
        assertEquals("6|2|CVT(\"diffmodetype@6\")", tmpl(16));
        List<Map<String, Object>> methodColumns = Fixture.rows("t_bcm_checkrptlotentry").stream()
                .filter(r -> "diffmethod".equals(r.get("fcolumnnumber"))).collect(Collectors.toList());
        // Layout 32 already had a diffmethod column, so only one row is added in all.
        assertEquals(2, methodColumns.size());
        // The added row carries its layout's id 31 and copies isshow and sortorder from that
        // layout's diffmode column.
        Map<String, Object> added = methodColumns.stream().filter(r -> ((Number) r.get("fid")).longValue() == 31L)
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals("1", added.get("fisshow"));
        assertEquals(4, added.get("fsortorder"));
    }

    @Test
    void aSecondRunChangesNothing() {
        Fixture.seed(DATA);
        CheckTmplDiffTypeUpgradeService.updateCheckTmplDiffTypeAndLayout(1L);
        List<Map<String, Object>> templates = Fixture.rows("t_bcm_checktmpl");
        int layoutRows = Fixture.rows("t_bcm_checkrptlotentry").size();

        CheckTmplDiffTypeUpgradeService.updateCheckTmplDiffTypeAndLayout(1L);

        assertEquals(templates, Fixture.rows("t_bcm_checktmpl"));
        assertEquals(layoutRows, Fixture.rows("t_bcm_checkrptlotentry").size());
    }

    private static String tmpl(long id) {
        return Fixture.value("t_bcm_checktmpl", id, "fdiffmode") + "|" + Fixture.value("t_bcm_checktmpl", id, "fdiffmethod")
                + "|" + Fixture.value("t_bcm_checktmpl", id, "fdiffmodeformula");
    }
}
