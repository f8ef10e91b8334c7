/*
 * Checks UpgradeStatusUtil in two ways. The first seeds three models and gives two of them a
 * currency member tree, then checks which models count as upgraded, singly and as id sets. The
 * second builds form show parameters and checks which of them pass the white list, by form id and,
 * for the generic list form, by bill form id.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.Fixture;

class UpgradeStatusUtilTest {

    @Test
    void aModelIsUpgradedOnceItsCurrencyTreeHoldsDC() {
        // Model 1's Currency root has a DC child, model 2's has only CNY, and model 3 has no
        // currency tree rows. The assertions expect model 3 to count as not upgraded.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}, {'id': 2, 'number': 'M2'}, {'id': 3, 'number': 'M3'}],"
                + "'bcm_currencymembertree': [{'id': 11, 'number': 'Currency', 'model': 1}, {'id': 12, 'number': 'DC', 'model': 1, 'parent': 11},"
                + "{'id': 21, 'number': 'Currency', 'model': 2}, {'id': 22, 'number': 'CNY', 'model': 2, 'parent': 21}]}");

        assertTrue(UpgradeStatusUtil.isModelUpgraded(1));
        assertFalse(UpgradeStatusUtil.isModelUpgraded(2));
        // The sets are compared with Long elements, so the ids must come back as Long, not
        // Integer.
        assertEquals(Collections.singleton(1L), UpgradeStatusUtil.getUpgradesModelIds());
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)), UpgradeStatusUtil.getUnUpgradeModels());
    }

    @Test
    void onlyListedFormsOfTheProductPassTheWhiteList() {
        // epbs_datasource_other passes, so listed ids are not limited to the bcm_ prefix.
        assertTrue(UpgradeStatusUtil.isInWhiteList(form("bcm_apphome")));
        assertFalse(UpgradeStatusUtil.isInWhiteList(form("bcm_rptadjust")));
        assertTrue(UpgradeStatusUtil.isInWhiteList(form("epbs_datasource_other")));

        // The form id is the generic bos_list, and bcm_query_result as the bill form id is
        // expected to pass.
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("bcm_query_result");
        assertTrue(UpgradeStatusUtil.isInWhiteList(list));
        // A plain form parameter with id bos_list and a billFormId custom param naming an unlisted
        // form is expected to fail.
        FormShowParameter other = form("bos_list");
        other.setCustomParam("billFormId", "bcm_rptadjust");
        assertFalse(UpgradeStatusUtil.isInWhiteList(other));
    }

    private static FormShowParameter form(String formId) {
        FormShowParameter fs = new FormShowParameter();
        fs.setFormId(formId);
        return fs;
    }
}
