/*
 * Checks the upgrade that turns the parameter record behind each intelligent-schedule entry into a
 * sub-page config in t_bcm_dspparamentity_s, shaped by the entry's operation. The first test runs
 * the full upgrade over two models and reads each config back. Most configs are JSON objects, but
 * some operations store a Base64-serialized object instead. The second test calls doUpdate for one
 * model to cover an unparsable entity list and an unknown operation.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.Fixture;

class DispatchParamUpgradeServiceTest {

    @Test
    void movesEachScheduleParameterIntoItsSubPageConfig() {
        // Params 61 to 65 back the five operations of model 1's schedule, and 66 backs the merge
        // entry of model 2. Param 62 starts with a blank config row and 65 with a filled one.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'reporttype': '1'}, {'id': 2, 'number': 'R1', 'reporttype': '2'}],"
                + "'bcm_intelschedule': [{'id': 50, 'model': 1, 'entryentity': ["
                + "  {'id': 501, 'execparam': 61, 'execoperation': 'shareholdingcalc'},"
                + "  {'id': 502, 'execparam': 62, 'execoperation': 'fomular'},"
                + "  {'id': 503, 'execparam': 63, 'execoperation': 'create_auto_adjust'},"
                + "  {'id': 504, 'execparam': 64, 'execoperation': 'continue_entry'},"
                + "  {'id': 505, 'execparam': 65, 'execoperation': 'periodmanage'}]},"
                + " {'id': 51, 'model': 2, 'entryentity': [{'id': 511, 'execparam': 66, 'execoperation': 'merge'}]}],"
                + "'bcm_dspparamentity': ["
                + "  {'id': 61, 'year': 200, 'period': 300, 'scenario': 100, 'mergeentity': 11, 'caltype': '1', 'staticstockable': true},"
                + "  {'id': 62, 'year': 200, 'period': 300, 'scenario': 100, 'mulentity': '[{\\\"id\\\":\\\"11\\\"}]', 'isexecuteorder': true},"
                + "  {'id': 63, 'year': 200, 'period': 300, 'scenario': 100, 'mergeentity': 11, 'effectiverange': '1'},"
                + "  {'id': 64, 'year': 200, 'period': 300, 'scenario': 100, 'mulentity': 'E1'},"
                + "  {'id': 65, 'year': 200, 'mulentity': 'not json', 'optype': '1'},"
                + "  {'id': 66, 'year': 201, 'mergeentity': 12, 'mergeradiogroup': '1'}],"
                + "'t_bcm_dspparamentity_s': [{'fid': 62, 'fsubpageconfig': ' '}, {'fid': 65, 'fsubpageconfig': 'kept'}],"
                + "'t_bcm_dspparamentry': [{'fpkid': 1, 'fid': 62, 'fbasedataid': 901}, {'fpkid': 2, 'fid': 62, 'fbasedataid': 902}],"
                + "'t_bcm_dsppapertemplate': [{'fpkid': 3, 'fid': 63, 'fbasedataid': 903}]}");
        new DispatchParamUpgradeService().upgrade();

        JSONObject share = config(61);
        assertEquals("300", share.getString("period"));
        assertEquals("11", share.getString("mergeentity"));
        // The boolean staticstockable becomes the string "true", and dynamicstock is written as
        // "false" though it was never seeded.
        assertEquals("true", share.getString("staticstock"));
        assertEquals("false", share.getString("dynamicstock"));
        JSONObject formula = config(62);
        // Template ids come from the param's t_bcm_dspparamentry rows, joined by commas.
        assertEquals("901,902", formula.getString("template"));
        assertEquals("11", formula.getJSONArray("entity").getJSONObject(0).getString("id"));
        assertEquals("true", formula.getString("executeorder"));
        JSONObject auto = config(63);
        assertEquals("11", auto.getString("entity"));
        // Paper templates are stored as a Base64-serialized set of ids inside the JSON, and no
        // investedtemplates key is written.
        assertEquals(new HashSet<>(Arrays.asList(903L)), SerializationUtils.deSerializeFromBase64(auto.getString("commonpapers")));
        assertTrue(!auto.containsKey("investedtemplates"));
        // For continue_entry the whole config is a Base64-serialized map rather than JSON.
        Map<String, Object> entry = SerializationUtils.deSerializeFromBase64(subPageConfig(64));
        assertEquals("E1", entry.get("entity"));
        // A config that already holds text is left as it is.
        assertEquals("kept", subPageConfig(65));
        assertEquals("1", config(66).getString("commonpapergroup"));
        // The two seeded rows are reused, not duplicated, and one row is added for each of the
        // four other params.
        assertEquals(6, Fixture.rows("t_bcm_dspparamentity_s").size());
    }

    @Test
    void anUnparsableEntityListMigratesAsEmptyAndUnknownOperationsAreSkipped() {
        Fixture.seed("{'bcm_intelschedule': [{'id': 50, 'model': 1, 'entryentity': ["
                + "  {'id': 501, 'execparam': 61, 'execoperation': 'calculate'},"
                + "  {'id': 502, 'execparam': 62, 'execoperation': 'nosuchoperation'}]}],"
                + "'bcm_dspparamentity': [{'id': 61, 'year': 200, 'mulentity': '{', 'mulprocess': '[{\\\"number\\\":\\\"EIRpt\\\"}]'},"
                + "  {'id': 62, 'year': 200}]}");
        // No bcm_model rows are seeded here, because doUpdate is given model 1 directly.
        new DispatchParamUpgradeService().doUpdate(1L);

        List<Map<String, Object>> rows = Fixture.rows("t_bcm_dspparamentity_s");
        // The entry with an unknown operation adds no row.
        assertEquals(1, rows.size());
        JSONObject calc = config(61);
        // The mulentity value cannot be parsed, so entity becomes an empty array while the process
        // list still migrates.
        assertEquals(0, calc.getJSONArray("entity").size());
        assertEquals("EIRpt", calc.getJSONArray("process").getJSONObject(0).getString("number"));
    }

    private static String subPageConfig(long id) {
        return (String) Fixture.value("t_bcm_dspparamentity_s", id, "fsubpageconfig");
    }

    /**
     * This helper only works for params whose config is JSON.
     */
    private static JSONObject config(long id) {
        return JSON.parseObject(subPageConfig(id));
    }
}
