/*
 * Checks that CarryYearSettingAuthUpgradeService grants one permission item to each user and role
 * entry that holds either of two other items on bcm_carrylist. For users, the upgrade copies the
 * control mode of the matching entry. It skips holders that already have the granted item and
 * leaves holders of neither item untouched.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class CarryYearSettingAuthUpgradeServiceTest {

    @Test
    void givesHoldersOfEitherOldItemTheNewItemOnce() {
        // User 700 holds both source items and role 800 holds one. Role 801 already holds the
        // granted item alongside a source item, and user 701 holds neither.
        Fixture.seed("{'perm_permitem': [{'id': '46K/=K6A2MYX'}, {'id': '46K/C30PQ/HP'}, {'id': '/=NAF=U/PB06'}, {'id': 'PI_VIEW'}],"
                + "'bos_objecttype': [{'id': 'bcm_carrylist'}],"
                + "'perm_userperm': [{'id': 700, 'user': 10, 'entryentity': ["
                + " {'entitytype': 'bcm_carrylist', 'permitem': '46K/=K6A2MYX', 'controlmode': '10'},"
                + " {'entitytype': 'bcm_carrylist', 'permitem': '46K/C30PQ/HP', 'controlmode': '10'}]},"
                + " {'id': 701, 'user': 11, 'entryentity': [{'entitytype': 'bcm_carrylist', 'permitem': 'PI_VIEW'}]}],"
                + "'perm_roleperm': [{'id': 800, 'roleid': 'R1', 'roleperm': [{'entity': 'bcm_carrylist', 'permitem': '46K/C30PQ/HP'}]},"
                + " {'id': 801, 'roleid': 'R2', 'roleperm': [{'entity': 'bcm_carrylist', 'permitem': '46K/=K6A2MYX'},"
                + "  {'entity': 'bcm_carrylist', 'permitem': '/=NAF=U/PB06'}]}]}");

        assertEquals(Boolean.TRUE, new CarryYearSettingAuthUpgradeService().upgrade().get("success"));

        // User 700 gains a single row, with control mode 10, even though it matched twice; 701 is
        // unchanged.
        assertEquals(Arrays.asList("700:/=NAF=U/PB06:10", "700:46K/=K6A2MYX:10", "700:46K/C30PQ/HP:10", "701:PI_VIEW:"),
                rows("perm_userperm.entryentity", "fentitytypeid"));
        // Role 800 gains the item; 801 keeps its existing row, which is not duplicated.
        assertEquals(Arrays.asList("800:/=NAF=U/PB06:", "800:46K/C30PQ/HP:", "801:/=NAF=U/PB06:", "801:46K/=K6A2MYX:"),
                rows("perm_roleperm.roleperm", "fentityid"));
    }

    /**
     * Fails the test if any row belongs to another entity type, then formats each row as
     * fid:item:mode and sorts them for a stable comparison.
     */
    private static List<String> rows(String entry, String entityColumn) {
        return Fixture.rows(entry).stream()
                .peek(r -> assertEquals("bcm_carrylist", r.get(entityColumn)))
                .map(r -> r.get("fid") + ":" + r.get("fpermitemid") + ":" + r.get("fcontrolmode"))
                .sorted().collect(Collectors.toList());
    }
}
