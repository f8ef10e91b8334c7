/*
 * Tests how `ConfigServiceHelper` reads and maintains model settings. Values are read from the
 * base-layer preset parameters, the model's own `bcm_configsetting` rows and a fallback default,
 * in that order. `batchUpgradeConfig` adds missing settings and rebuilds a child config, and the
 * lock and name-translation calls write rows. Each test seeds its own fixture, and the `setting`
 * helper reads results back from the stored rows.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.Fixture;

class ConfigServiceHelperTest {

    /**
     * There are two models so that model 2 can show the fallbacks. G1 (12) has the child C1 (13),
     * while C2 (14) sits directly under the root, outside G1.
     */
    private static final String ORGS = "'bcm_model': [{'id': 1, 'number': 'M1'}, {'id': 2, 'number': 'M2'}],"
            + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree'}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
            + "{'id': 12, 'number': 'G1', 'model': 1, 'dimension': 101, 'parent': 11},"
            + "{'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12},"
            + "{'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 11}]";

    /**
     * Matches the model id as text, so "0" finds rows stored under model 0. Returns null when no
     * row has that model and number.
     */
    private static String setting(String model, String number) {
        return Fixture.rows("bcm_configsetting").stream()
                .filter(r -> model.equals(String.valueOf(r.get("fmodelid"))) && number.equals(r.get("fnumber")))
                .map(r -> (String) r.get("fconfig")).findFirst().orElse(null);
    }

    @Test
    void upgradeCreatesTheMissingSettingsSwitchedOffAndKeepsStoredOnes() {
        // CM001 is stored switched on under the name 'old', and CM003 is switched on with two
        // stored business-type entries. One of those entries is the user's own ('legacy'), and the
        // other ('invautocreate') is hidden and renamed 'mine'.
        Fixture.seed("{" + ORGS + ",'bcm_configsetting': [{'id': 801, 'model': 1, 'number': 'CM001', 'name': 'old', 'config': '1'},"
                + "{'id': 802, 'model': 1, 'number': 'CM003', 'name': 'CM003', 'config': '1'}],"
                + "'bcm_adjustbiztypeconfig': [{'id': 701, 'model': 1, 'number': 'CM003', 'entryentity': ["
                + "{'businesstypevalue': 'invautocreate', 'isshow': false, 'presetname': 'p', 'showname': 'mine'},"
                + "{'businesstypevalue': 'legacy', 'isshow': true, 'presetname': 'l', 'showname': 'l'}]}]}");

        ConfigServiceHelper.batchUpgradeConfig(Arrays.asList(1L), true);

        // A setting that was already stored keeps its value.
        assertEquals("1", setting("1", "CM001"));
        // A missing setting is created switched off.
        assertEquals("0", setting("1", "CM060"));
        // P002 is created under model 0 rather than under the upgraded model.
        assertEquals("0", setting("0", "P002"));
        assertEquals(null, setting("1", "P002"));
        // Model 1 ends with 18 settings, which counts the two seeded rows.
        assertEquals(18, Fixture.rows("bcm_configsetting").stream().filter(r -> Long.valueOf(1L).equals(r.get("fmodelid"))).count());
        // CM003's child config is rebuilt from the preset, keeping what the user had set and the types only stored.
        List<Map<String, Object>> entries = Fixture.rows("t_bcm_adjbiztypecfgentry");
        assertEquals(1, Fixture.rows("bcm_adjustbiztypeconfig").size());
        // Hidden shows as 0 and shown as 1: the preset entry keeps the user's hidden flag and
        // name, and the stored-only type survives.
        assertEquals(new LinkedHashSet<>(Arrays.asList("invautocreate|0|mine", "legacy|1|l")), entries.stream()
                .map(e -> e.get("fbusinesstypevalue") + "|" + e.get("fisshow") + "|" + e.get("fshowname")).collect(Collectors.toSet()));
        // The child value is read from the entry's shown flag, so the hidden invautocreate reads
        // false.
        assertFalse(ConfigServiceHelper.getBoolChildParam(1L, "CM003", "invautocreate"));
        assertTrue(ConfigServiceHelper.getBoolParam(1L, "CM001"));
    }

    @Test
    void readsTheBaseLayerValueThenTheModelsOwnSettingThenTheDefault() {
        // CM060 defaults to 0 with a model-1 entry of 1. CM043 has only a model-1 entry, whose
        // JSON switches it on for entity 12. CM052 defaults to config_num -1 with 200 for model 1.
        // timeoutSeconds is not isolated, and isFlowCommitByMergeStatus exists only as a model-1
        // setting row.
        Fixture.seed("{" + ORGS + ",'epbs_preset_param': ["
                + "{'id': 901, 'number': 'CM060', 'isolate': true, 'defaultparams': '0', 'entryentity': [{'model': 1, 'params': '1'}]},"
                + "{'id': 902, 'number': 'CM043', 'isolate': true, 'defaultparams': '', 'entryentity': [{'model': 1,"
                + " 'params': '{\\\"config\\\": true, \\\"entryentity\\\": [{\\\"entity\\\": 12, \\\"rangevalue\\\": 90}]}'}]},"
                + "{'id': 903, 'number': 'CM052', 'isolate': true, 'defaultparams': '{\\\"config_num\\\": -1}',"
                + " 'entryentity': [{'model': 1, 'params': '{\\\"config_num\\\": 200}'}]},"
                + "{'id': 904, 'number': 'timeoutSeconds', 'isolate': false, 'defaultparams': '600'}],"
                + "'bcm_configsetting': [{'id': 801, 'model': 1, 'number': 'isFlowCommitByMergeStatus', 'config': '1'}]}");

        assertTrue(ConfigServiceHelper.getBoolParam(1L, "CM060"));
        // Model 2 has no entry, so it falls back to the default 0.
        assertFalse(ConfigServiceHelper.getBoolParam(2L, "CM060"));
        assertTrue(ConfigServiceHelper.getBoolParam(1L, "isFlowCommitByMergeStatus"));
        // Model 2 has no setting row for this number and reads false.
        assertFalse(ConfigServiceHelper.getBoolParam(2L, "isFlowCommitByMergeStatus"));
        assertEquals(Boolean.TRUE, ConfigServiceHelper.getCfgWithExpOrg(1L, "CM043").p1);
        // Entity 12 is G1, and the returned numbers are G1 and its descendant C1; C2 is left out
        // because it sits outside G1.
        assertEquals(new LinkedHashSet<>(Arrays.asList("G1", "C1")), ConfigServiceHelper.getCfgWithExpOrg(1L, "CM043").p2);
        assertEquals(Integer.valueOf(200), ConfigServiceHelper.getIntegerParam(1L, "CM052", "config_num", 50));
        // Model 2 takes the preset default -1 rather than the fallback 50 passed in.
        assertEquals(Integer.valueOf(-1), ConfigServiceHelper.getIntegerParam(2L, "CM052", "config_num", 50));
        // CM099 exists nowhere, so the fallback argument 50 is returned.
        assertEquals(Integer.valueOf(50), ConfigServiceHelper.getIntegerParam(1L, "CM099", "config_num", 50));
        // A parameter that is not isolated is read without any model.
        assertEquals("600", ConfigServiceHelper.getStringParamNoModel("timeoutSeconds"));
    }

    @Test
    void lockingCM034AndTranslatingNamesWriteTheirRows() {
        // CM034 starts at config 0. The two setting rows let the translation step show both a
        // preset number (CM060) and a number of the model's own.
        Fixture.seed("{" + ORGS + ",'epbs_preset_param': [{'id': 903, 'number': 'CM034', 'isolate': true, 'defaultparams': '{\\\"config\\\": 0}'}],"
                + "'bcm_configsetting': [{'id': 801, 'model': 1, 'number': 'CM060', 'name': 'old name', 'description': 'd'},"
                + "{'id': 802, 'model': 1, 'number': 'own', 'name': 'own name'}]}");

        ConfigServiceHelper.lockCM034(1L);
        ConfigServiceHelper.transConfig();

        // After the lock, CM034 reads on, because a `t_epbs_param_set` row now holds {"config":1}.
        assertTrue(ConfigServiceHelper.getBoolParam(1L, "CM034"));
        assertEquals("{\"config\":1}", Fixture.rows("t_epbs_param_set").get(0).get("fparams"));
        // CM060 gets the preset name, while 'own' is not a preset number and keeps its name.
        assertEquals("开启内部公司版本", Fixture.value("bcm_configsetting", 801, "fname"));
        assertEquals("own name", Fixture.value("bcm_configsetting", 802, "fname"));
    }

    @Test
    void anUnknownOrganisationRangeIsRefused() {
        // A CM004 setting whose single range entry carries 15, a value the helper does not accept.
        Fixture.seed("{" + ORGS + ",'bcm_configsetting': [{'id': 801, 'model': 1, 'number': 'CM004', 'config': '1',"
                + " 'entryentity': [{'member': 12, 'rangevalue': 15}]}]}");

        // Reading this setting fails with a business exception rather than returning a partial
        // config.
        assertThrows(KDBizException.class, () -> ConfigServiceHelper.getConfigOfCMO04(1L));
    }
}
