/*
 * Checks the helper that moves each model's config settings, adjustment business type entries and
 * audit log switch into preset parameters and their per-model values in t_epbs_param_set. It
 * returns the failures it found. The first test checks values per preset and model, and the second
 * runs the helper twice and counts rows. The third renames one preset so a run fails partway, then
 * checks that nothing the run wrote remains.
 */
package kd.fi.bcm.business.upgrade.epbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.Fixture;

class EpbsParamSetUpgradeServiceHelperTest {

    /**
     * Preset 602 is not isolated and already holds value row 6021 for model 0; the other presets
     * have no value rows.
     */
    private static final String PRESETS = "'bcm_model': [{'id': 1, 'number': 'M1'}, {'id': 2, 'number': 'M2'}],"
            + "'epbs_preset_param': ["
            + "  {'id': 601, 'number': 'CM001', 'type': 1, 'isolate': true},"
            + "  {'id': 602, 'number': 'CM002', 'type': 0, 'isolate': false, 'entryentity': [{'id': 6021, 'model': 0, 'params': 'old'}]},"
            + "  {'id': 603, 'number': 'CM018', 'type': 4, 'formtype': 2, 'isolate': true},"
            + "  {'id': 604, 'number': 'CM005', 'type': 4, 'formtype': 2, 'isolate': true},"
            + "  {'id': 609, 'number': 'EPM001', 'type': 4, 'formtype': 1, 'isolate': true}]";

    /**
     * Model 1 has two CM001 settings with different modifiers and times. CMX01 of model 2 has no
     * matching preset.
     */
    private static final String SETTINGS = "'bcm_configsetting': ["
            + "  {'id': 701, 'model': 1, 'number': 'CM001', 'config': '1', 'modifier': 5, 'modifytime': '2024-03-01 10:00:00'},"
            + "  {'id': 702, 'model': 1, 'number': 'CM001', 'config': '0', 'modifier': 6, 'modifytime': '2024-01-01 10:00:00'},"
            + "  {'id': 703, 'model': 0, 'number': 'CM002', 'config': 'new', 'modifier': 7, 'modifytime': '2024-02-01 10:00:00'},"
            + "  {'id': 704, 'model': 1, 'number': 'CM018', 'config': 'true', 'json': '{\\\"processselection\\\":\\\"2\\\"}', 'modifier': 5, 'modifytime': '2024-02-01 10:00:00'},"
            + "  {'id': 705, 'model': 1, 'number': 'CM005', 'modifier': 5, 'modifytime': '2024-02-01 10:00:00'},"
            + "  {'id': 706, 'model': 2, 'number': 'CMX01', 'name': 'Own', 'config': 'abc', 'isenable': false, 'modifier': 8, 'modifytime': '2024-04-02 10:00:00'}],"
            + "'bcm_adjustbiztypeconfig': [{'id': 801, 'model': 1, 'number': 'CM005', 'entryentity': ["
            + "  {'id': 8011, 'isshow': true, 'businesstypevalue': '1', 'showname': 'Normal'}]}],"
            + "'bcm_logsetting': [{'id': 901, 'model': 1, 'isopenauditlog': true, 'modifier': 9, 'modifydate': '2024-05-01 10:00:00'}]";

    @Test
    void movesTheModelsConfigSettingsIntoTheBaseLayersParameters() {
        Fixture.seed("{" + PRESETS + "," + SETTINGS + "}");
        List<String> failed = new EpbsParamSetUpgradeServiceHelper().upgrade(Arrays.asList(0L, 1L, 2L));

        assertTrue(failed.isEmpty());
        assertEquals("1", value(601, 1).get("fparams"));
        // Of the two CM001 settings of model 1, the later-modified one, with config 1 and modifier
        // 5, is the one kept.
        assertEquals(5L, value(601, 1).get("fmodifierid"));
        // The value row of the non-isolated preset is updated in place rather than added.
        assertEquals("new", Fixture.value("t_epbs_param_set", 6021, "fparams"));
        JSONObject cm018 = JSON.parseObject((String) value(603, 1).get("fparams"));
        assertEquals(Boolean.TRUE, cm018.get("checkreport"));
        // Config true becomes the checkreport flag, and keys from the setting's json field are
        // merged into the same object.
        assertEquals("2", cm018.get("processselection"));
        JSONObject cm005 = JSON.parseObject((String) value(604, 1).get("fparams"));
        // The business type entry becomes an entryentity array whose showname is a map keyed by
        // locale.
        assertEquals("Normal", cm005.getJSONArray("entryentity").getJSONObject(0).getJSONObject("showname").get("zh_CN"));
        // The isopenauditlog switch of bcm_logsetting lands in preset 609 as opendatalog.
        assertEquals(Boolean.TRUE, JSON.parseObject((String) value(609, 1).get("fparams")).get("opendatalog"));
        // A setting number with no preset creates a new preset row, so its generated id is looked
        // up by number.
        Map<String, Object> own = Fixture.rows("t_epbs_preset_param").stream().filter(r -> "CMX01".equals(r.get("fnumber")))
                .findFirst().orElseThrow(AssertionError::new);
        Map<String, Object> ownValue = value(((Number) own.get("fid")).longValue(), 2);
        assertEquals("abc", ownValue.get("fparams"));
        assertEquals(8L, ownValue.get("fmodifierid"));
        // Six value rows in all: 6021, one row each for model 1 in presets 601, 603, 604 and 609,
        // and one for the new CMX01 preset in model 2.
        assertEquals(6, Fixture.rows("t_epbs_param_set").size());
    }

    @Test
    void aSecondRunReplacesTheValuesInsteadOfAddingRows() {
        Fixture.seed("{" + PRESETS + "," + SETTINGS + "}");
        new EpbsParamSetUpgradeServiceHelper().upgrade(Arrays.asList(0L, 1L, 2L));
        int rows = Fixture.rows("t_epbs_param_set").size();

        new EpbsParamSetUpgradeServiceHelper().upgrade(Arrays.asList(0L, 1L, 2L));

        assertEquals(rows, Fixture.rows("t_epbs_param_set").size());
        assertEquals(1, rows(601).size());
        assertEquals(1, Fixture.rows("t_epbs_preset_param").stream().filter(r -> "CMX01".equals(r.get("fnumber"))).count());
    }

    @Test
    void aFailingStepRollsBackEverythingAndNoModelsDoNothing() {
        // Renaming the CM018 preset leaves setting 704 of model 1 with no preset to write to.
        Fixture.seed("{" + PRESETS.replace("'number': 'CM018'", "'number': 'CM099'") + "," + SETTINGS + "}");

        // An empty model list returns no failures and writes nothing.
        assertTrue(new EpbsParamSetUpgradeServiceHelper().upgrade(Collections.emptyList()).isEmpty());
        assertEquals(1, Fixture.rows("t_epbs_param_set").size());
        // With model 1 in the list the run throws NullPointerException. Afterwards row 6021 still
        // holds old, even though model 0 comes first.
        assertThrows(NullPointerException.class, () -> new EpbsParamSetUpgradeServiceHelper().upgrade(Arrays.asList(0L, 1L)));
        assertEquals(1, Fixture.rows("t_epbs_param_set").size());
        assertEquals("old", Fixture.value("t_epbs_param_set", 6021, "fparams"));
    }

    private static List<Map<String, Object>> rows(long presetId) {
        return Fixture.rows("t_epbs_param_set").stream().filter(r -> ((Number) r.get("fid")).longValue() == presetId)
                .collect(Collectors.toList());
    }

    /**
     * Fails the test with an AssertionError when the preset has no value row for that model.
     */
    private static Map<String, Object> value(long presetId, long modelId) {
        return rows(presetId).stream().filter(r -> ((Number) r.get("fmodelid")).longValue() == modelId)
                .findFirst().orElseThrow(AssertionError::new);
    }
}
