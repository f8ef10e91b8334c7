/*
 * Checks how DmCurrencyUtil.handleECDC turns currency placeholders into real currencies for each
 * entity and process, and how convertTo flattens the resulting map. seed() builds model M1 with
 * entity Group (CNY) and its children C1 (USD) and C2 (HKD). Each test calls handleECDC on those
 * entities and reads the map by entity and process, either directly or through the DTOs that
 * convertTo returns.
 */
package kd.fi.bcm.business.disclosure.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.disclosure.model.CurrencyDto;

class DmCurrencyUtilTest {

    @BeforeEach
    void seed() {
        // Each entity's 'currency' id points into bcm_currencymembertree, so C1 maps to 23 (USD)
        // and C2 maps to 24 (HKD); Group's CNY never shows up because only C1 and C2 are asked
        // for.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree'},"
                + "{'id': 102, 'number': 'Currency', 'model': 1, 'membermodel': 'bcm_currencymembertree'}],"
                + "'bcm_currencymembertree': [{'id': 22, 'number': 'CNY', 'model': 1, 'dimension': 102},"
                + "{'id': 23, 'number': 'USD', 'model': 1, 'dimension': 102}, {'id': 24, 'number': 'HKD', 'model': 1, 'dimension': 102}],"
                + "'bcm_entitymembertree': [{'id': 12, 'number': 'Group', 'model': 1, 'dimension': 101, 'currency': 22},"
                + "{'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'currency': 23},"
                + "{'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'currency': 24}]}");
    }

    @Test
    void presetCurrenciesBecomeEachOrganizationsCurrencyPerProcess() {
        // Four currency entries and two processes give one map entry per entity and process, four
        // in all.
        MultiKeyMap<String, Object> map = DmCurrencyUtil.handleECDC("M1", list("C1", "C2"), list("EC", "DC", "PC", "EUR"),
                list("ERpt", "CC"), false);
        List<CurrencyDto> dtos = DmCurrencyUtil.convertTo(map);

        Map<String, Object> byKey = new HashMap<>();
        // Keying on "entity/process" lets the comparison ignore the order of the list that
        // convertTo returns.
        dtos.forEach(d -> byKey.put(d.getEntity() + "/" + d.getProcess(), d.getCurrencyList()));
        Map<String, Object> expected = new HashMap<>();
        // EC, DC and PC all resolve to USD for C1 and merge in the set, while EUR is kept as
        // given, so {USD, EUR} is expected.
        expected.put("C1/ERpt", new HashSet<>(list("USD", "EUR")));
        expected.put("C1/CC", new HashSet<>(list("USD", "EUR")));
        expected.put("C2/ERpt", new HashSet<>(list("HKD", "EUR")));
        expected.put("C2/CC", new HashSet<>(list("HKD", "EUR")));
        assertEquals(expected, byKey);
    }

    @Test
    void withoutProcessesOnlyAnExplicitFalseAsksForTheEmptyProcess() {
        List<String> processes = new ArrayList<>();
        MultiKeyMap<String, Object> map = DmCurrencyUtil.handleECDC("M1", list("C1"), list("EC"), processes, false);
        // With no processes and an explicit false, the second key part is "", and C1's EC resolves
        // to USD.
        assertEquals(new HashSet<>(list("USD")), map.get("C1", ""));
        assertEquals(list(""), processes);

        // The same call with null in place of false yields an empty map.
        assertTrue(DmCurrencyUtil.handleECDC("M1", list("C1"), list("EC"), new ArrayList<>(), null).isEmpty());
    }

    /**
     * The values are copied into an ArrayList because Arrays.asList is fixed-size, and a callee
     * may need to add to the list, as handleECDC does with processes.
     */
    private static List<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
