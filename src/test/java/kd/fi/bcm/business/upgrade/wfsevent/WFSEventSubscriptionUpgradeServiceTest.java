/*
 * Checks that the upgrade switches each event subscription on or off depending on whether a base
 * data mapping with status 1 uses the entity of the subscription's event, and that it reports
 * success.
 */
package kd.fi.bcm.business.upgrade.wfsevent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class WFSEventSubscriptionUpgradeServiceTest {

    /**
     * The service config JSON is escaped twice, once for the Java string and once for the
     * single-quoted seed text.
     */
    private static final String CONFIG = "{\\\"value\\\":{\\\"appid\\\":\\\"cm\\\",\\\"class\\\":\\\"kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin\\\"}}";

    @Test
    void resyncsSubscriptionsWithEnabledMappingsWithoutTouchingTheModifier() {
        // Mapping 41 is enabled and points at bd_customer, while mapping 42 is disabled and points
        // at bd_supplier.
        Fixture.seed("{'bos_entityobject': [{'id': 401, 'number': 'bd_customer'}, {'id': 402, 'number': 'bd_supplier'}],"
                + "'bcm_bdmapping': [{'id': 41, 'model': 1, 'status': '1', 'entryentity': [{'id': 411, 'config': 401}]},"
                + "  {'id': 42, 'model': 1, 'status': '0', 'entryentity': [{'id': 421, 'config': 402}]}],"
                + "'evt_subscription': ["
                + "  {'id': 51, 'eventnumber': 'bd_customer.save', 'servicenumber': 'executePlugin', 'status': false, 'serviceconfig': '" + CONFIG + "'},"
                + "  {'id': 52, 'eventnumber': 'bd_supplier.save', 'servicenumber': 'executePlugin', 'status': true, 'serviceconfig': '" + CONFIG + "'}]}");
        Object result = new WFSEventSubscriptionUpgradeService().upgrade().get("success");

        assertEquals(Boolean.TRUE, result);
        assertEquals("1", Fixture.value("evt_subscription", 51, "fstatus"));
        assertEquals("0", Fixture.value("evt_subscription", 52, "fstatus"));
        // The modifier stays 0, so the status change is written without stamping a user.
        assertEquals(0L, Fixture.value("evt_subscription", 51, "fmodifierid"));
    }
}
