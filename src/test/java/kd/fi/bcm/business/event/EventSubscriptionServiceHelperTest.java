/*
 * Checks EventSubscriptionServiceHelper.setEventEnableAndDisEnableStatus(true) against seeded
 * evt_subscription rows. In the first test, an enabled bcm_bdmapping lists the entity objects
 * bd_customer and bos_org. Matching subscriptions are switched on and the others switched off, and
 * each changed row gets the operator id and a modify date. In the second test, rows that differ in
 * plugin, service, event or config all keep fstatus "1".
 */
package kd.fi.bcm.business.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class EventSubscriptionServiceHelperTest {

    /**
     * The serviceconfig JSON uses backslash-escaped quotes so it can sit inside a single-quoted
     * seed value; CM's appid and class identify a plugin the helper acts on, while OTHER differs
     * in both fields.
     */
    private static final String CM = "{\\\"value\\\":{\\\"appid\\\":\\\"cm\\\",\\\"class\\\":\\\"kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin\\\"}}";
    private static final String OTHER = "{\\\"value\\\":{\\\"appid\\\":\\\"gl\\\",\\\"class\\\":\\\"other.Plugin\\\"}}";

    @Test
    void enablesAndDisablesSubscriptionsByTheEnabledMappingsAndStampsTheOperator() {
        // Mapping 41 has status '1', and its entries point to 401 (bd_customer) and 403 (bos_org);
        // subscription 51 starts disabled, and 52 and 53 start enabled.
        Fixture.seed("{'bos_entityobject': [{'id': 401, 'number': 'bd_customer'}, {'id': 403, 'number': 'bos_org'}],"
                + "'bcm_bdmapping': [{'id': 41, 'model': 1, 'status': '1', 'entryentity': [{'id': 411, 'config': 401}, {'id': 412, 'config': 403}]}],"
                + "'evt_subscription': ["
                + "  {'id': 51, 'eventnumber': 'bd_customer.save', 'servicenumber': 'executePlugin', 'status': false, 'serviceconfig': '" + CM + "'},"
                + "  {'id': 52, 'eventnumber': 'bd_supplier.save', 'servicenumber': 'executePlugin', 'status': true, 'serviceconfig': '" + CM + "'},"
                + "  {'id': 53, 'eventnumber': 'bos_org.audit', 'servicenumber': 'executePlugin', 'status': true, 'serviceconfig': '" + CM + "'}]}");
        EventSubscriptionServiceHelper.setEventEnableAndDisEnableStatus(true);

        // Status is seeded as a boolean and read back from fstatus as the string "1" or "0".
        assertEquals("1", Fixture.value("evt_subscription", 51, "fstatus"));
        assertEquals(1L, Fixture.value("evt_subscription", 51, "fmodifierid"));
        assertNotNull(Fixture.value("evt_subscription", 51, "fmodifydate"));
        // bd_supplier is not an entity listed in the mapping, so its enabled subscription is
        // switched off and stamped like 51.
        assertEquals("0", Fixture.value("evt_subscription", 52, "fstatus"));
        assertEquals(1L, Fixture.value("evt_subscription", 52, "fmodifierid"));
        assertEquals("1", Fixture.value("evt_subscription", 53, "fstatus"));
        // Subscription 53 already matches its mapped entity bos_org, so it is not rewritten and
        // gets no modify date.
        assertNull(Fixture.value("evt_subscription", 53, "fmodifydate"));
    }

    @Test
    void leavesOtherServicesPluginsAndEventsAlone() {
        // No bcm_bdmapping is seeded here; row 54 differs by plugin config, 55 by service number,
        // 56 by event, and 57 has a blank config.
        Fixture.seed("{'evt_subscription': ["
                + "  {'id': 54, 'eventnumber': 'bd_supplier.delete', 'servicenumber': 'executePlugin', 'status': true, 'serviceconfig': '" + OTHER + "'},"
                + "  {'id': 55, 'eventnumber': 'bd_supplier.audit', 'servicenumber': 'sendMessage', 'status': true, 'serviceconfig': '" + CM + "'},"
                + "  {'id': 56, 'eventnumber': 'gl_voucher.save', 'servicenumber': 'executePlugin', 'status': true, 'serviceconfig': '" + CM + "'},"
                + "  {'id': 57, 'eventnumber': 'bd_material.save', 'servicenumber': 'executePlugin', 'status': true, 'serviceconfig': ' '}]}");
        EventSubscriptionServiceHelper.setEventEnableAndDisEnableStatus(true);

        // Ids 54 to 57 cover the four seeded rows one by one.
        for (long id = 54; id <= 57; id++) {
            assertEquals("1", Fixture.value("evt_subscription", id, "fstatus"));
        }
    }
}
