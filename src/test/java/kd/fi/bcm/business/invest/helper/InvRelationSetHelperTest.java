package kd.fi.bcm.business.invest.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.Fixture;

class InvRelationSetHelperTest {

    // The initial settings switch on direct, summed indirect and intra-share ratios and create the relation types
    @Test
    void initialSettingsAreSavedWithTheModelsRelationTypes() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}]}");

        InvRelationSetHelper.saveRelationParam(1L);

        DynamicObject set = InvRelationSetHelper.queryRelationSet(1L);
        assertTrue(set.getBoolean("directeown"));
        assertTrue(set.getBoolean("indireownsum"));
        assertFalse(set.getBoolean("indireownmul"));
        assertTrue(set.getBoolean("intrashareeown"));
        assertEquals("2", InvRelationSetHelper.queryAccuracy(1L));
        assertEquals(25, Fixture.rows("bcm_invrelatype").size());
    }

    // A model without settings has accuracy 2 and no total score
    @Test
    void aModelWithoutSettingsHasTheDefaults() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}]}");

        assertEquals("2", InvRelationSetHelper.queryAccuracy(1L));
        assertFalse(InvRelationSetHelper.isTotalScore(1L));
    }
}
