/*
 * Drives the static helpers behind the check-report list: rendering a result column from the
 * stored factor map, batch-noting reports, and appending notes. seed stores one failing report of
 * CHK2 for org 13 with a JSON result map, plus a merge-control row for C1 whose check status is B.
 * The result-column tests build a PackageDataEvent for leftresultcol and read the formatted
 * TemplateTextItem back. The batch-note test passes a stub form view whose page cache is a plain
 * map, so the test can observe what happens to the cache.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.check.CheckData;

class ChkCheckReportListHelperTest {

    /** C1's report of CHK2 (100 against 99, not passed), its merge-control row (flow sent, not approved) not passed. */
    private static void seed() {
        // The result map is JSON held inside the seed text, hence the escaped quotes. The left
        // side's formula is the single factor D1 with value 1234.5.
        Fixture.seed("{" + CheckData.MODEL + ",'bcm_chkformulasetting': [{'id': 3002, 'number': 'CHK2', 'name': 'tol', 'model': 1,"
                + " 'status': '1', 'chkeffecttype': '1', 'leftformula': '50*2', 'rightformula': '99', 'allowamount': 0.5}],"
                + "'bcm_chkreport': [{'id': 3101, 'model': 1, 'scenario': 51, 'year': 32, 'period': 42, 'org': 13, 'currency': 61,"
                + " 'chkformula': 3002, 'chkresulttype': 0, 'leftresult': '100', 'rightresult': '99', 'fulllformula': '50*2',"
                + " 'fullrformula': '99', 'note': 'old，',"
                + " 'resultmap': '{\\\"leftResultMap\\\":{\\\"leftformula\\\":\\\"D1\\\",\\\"D1\\\":1234.5},\\\"rightResultMap\\\":{\\\"rightformula\\\":\\\"D1\\\",\\\"D1\\\":99}}'}],"
                + "'bcm_flowtask': [{'id': 3301, 'action': 'A'}],"
                + "'bcm_mergecontrolstatus': [{'id': 3201, 'model': 1, 'scenario': 51, 'year': 32, 'period': 42, 'orgnumber': 'C1',"
                + " 'currencynumber': 'CNY', 'flowstatus': 'A', 'chkstatus': 'B', 'flowtask': 3301}]}");
    }

    @Test
    void aResultColumnShowsTheFactorsOfItsSide() {
        seed();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(3101L, "bcm_chkreport");
        // The column key leftresultcol selects the left side of the stored result map.
        PackageDataEvent e = new PackageDataEvent(new ListTemplateTextColumnDesc("leftresultcol", "leftresultcol"), row, null);

        ChkCheckReportListHelper.packageData(e);

        TemplateTextItem item = (TemplateTextItem) e.getFormatValue();
        // Each factor name in the formula becomes a #{...} placeholder, and its value is formatted
        // with grouping, so 1234.5 is shown as 1,234.5.
        assertEquals("#{D1}", item.getTem());
        assertEquals("1,234.5", item.getData().get(0).get("text"));
    }

    @Test
    void aSideWithTenFactorsShowsD1AndD10EachOnce() {
        seed();
        // D1 is a prefix of D10, so this checks that substituting D1 does not also rewrite the
        // start of D10.
        kd.bos.host.Store.execute("UPDATE t_bcm_chkreport SET fresultmap = ? WHERE fid = 3101",
                "{\"leftResultMap\":{\"leftformula\":\"D1+D10\",\"D1\":1,\"D10\":2}}");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(3101L, "bcm_chkreport");
        PackageDataEvent e = new PackageDataEvent(new ListTemplateTextColumnDesc("leftresultcol", "leftresultcol"), row, null);

        ChkCheckReportListHelper.packageData(e);

        assertEquals("#{D1}+#{D10}", ((TemplateTextItem) e.getFormatValue()).getTem());
    }

    @Test
    void aBatchNoteForcesTheReportToPassAndTheOrganizationsCheckStatus() {
        seed();
        Map<String, String> cache = new HashMap<>();
        // The helper is expected to read and then remove this key; the value itself is never
        // checked.
        cache.put("batchNoteIds", "x");

        // Applies the note text "checked" to report 3101, with 1L and 0L as the trailing
        // arguments.
        ChkCheckReportListHelper.batchNoteReports(view(cache), new Object[]{3101L}, "checked", 1L, 0L);

        assertEquals(1, Fixture.value("t_bcm_chkreport", 3101L, "fchkresulttype"));
        // The new note follows the old one, joined by full-width commas and followed by the
        // current user's name. The report becomes passed (1), and the merge-control row's check
        // status moves from B to C.
        assertTrue(((String) Fixture.value("t_bcm_chkreport", 3101L, "fnote")).startsWith("old，checked，administrator，"));
        assertEquals("C", Fixture.value("t_bcm_mergecontrol", 3201L, "fchkstatus"));
        assertTrue(cache.isEmpty());
    }

    @Test
    void aNoteLongerThan2000CharactersIsRefused() {
        // An existing note of 1990 characters with "ok" appended is expected to be refused with a
        // KDBizException.
        assertThrows(KDBizException.class, () -> ChkCheckReportListHelper.appendNote(new String(new char[1990]), "ok", false));
    }

    /**
     * Implements only what the helper is expected to call. It provides a model exposing the
     * bcm_chkreport type with no current entity, a fresh show parameter, no parent view, a fixed
     * page id, and a page cache backed by the caller's map.
     */
    private static IFormView view(Map<String, String> cache) {
        return new IFormView() {
            @Override
            public IDataModel getModel() {
                return new IDataModel() {
                    @Override
                    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDataEntityType() {
                        return EntityMetadataCache.getDataEntityType("bcm_chkreport");
                    }

                    @Override
                    public DynamicObject getDataEntity() {
                        return null;
                    }
                };
            }

            @Override
            public FormShowParameter getFormShowParameter() {
                return new FormShowParameter();
            }

            @Override
            public IFormView getParentView() {
                return null;
            }

            @Override
            public String getPageId() {
                return "page";
            }

            @Override
            public IPageCache getPageCache() {
                return new IPageCache() {
                    @Override
                    public String get(String key) {
                        // Reads and removals go straight to the test's map, which is what lets the
                        // batch-note test assert that the cache was emptied.
                        return cache.get(key);
                    }

                    @Override
                    public void remove(String key) {
                        cache.remove(key);
                    }
                };
            }
        };
    }
}
