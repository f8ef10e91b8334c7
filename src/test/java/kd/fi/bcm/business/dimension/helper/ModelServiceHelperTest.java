/*
 * Tests model lookups by report type: a single type or a list, with null when nothing matches or
 * the list is empty. getModelApp returns RPT for model 2 and CM for model 9, which has no seeded
 * row. isDynamicComputing reads each model's CM006 entry: model 1 has 'true', and model 2 has no
 * entry and takes the default 'false'.
 */
package kd.fi.bcm.business.dimension.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

class ModelServiceHelperTest {

    @Test
    void modelsAreFoundByTypeAndDynamicComputingIsTheirCM006() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'name': 'Consolidation', 'reporttype': '1'},"
                + " {'id': 2, 'number': 'R1', 'name': 'Report', 'reporttype': '2'}],"
                + "'epbs_preset_param': [{'id': 1801, 'number': 'CM006', 'isolate': true, 'defaultparams': 'false',"
                + " 'entryentity': [{'model': 1, 'params': 'true'}]}]}");

        assertEquals("R1", ModelServiceHelper.getOneModelByReportType("id,number", "2").getString("number"));
        assertEquals("M1", ModelServiceHelper.getOneModelByReportTypes("number", Arrays.asList("1", "3")).getString("number"));
        assertNull(ModelServiceHelper.getOneModelByReportType("number", "3"));
        assertNull(ModelServiceHelper.getOneModelByReportTypes("number", Arrays.asList()));
        assertEquals(ApplicationTypeEnum.RPT, ModelServiceHelper.getModelApp(2));
        assertEquals(ApplicationTypeEnum.CM, ModelServiceHelper.getModelApp(9));
        assertTrue(ModelServiceHelper.isDynamicComputing(1));
        assertFalse(ModelServiceHelper.isDynamicComputing(2));
        assertEquals("Report", ModelServiceHelper.getModelDynamic(2).getString("name"));
    }
}
