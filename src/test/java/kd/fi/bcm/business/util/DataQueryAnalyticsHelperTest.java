/*
 * Checks which analytics schemes of a model a user may see and edit. A scheme with permrange 1 is
 * seen by its creator and a model administrator, not by other users. A scheme with permrange 2 is
 * open unless a permission class is attached. With a class attached, the user must be listed,
 * directly or through a group or that group's parent, with perm 3 for edit or perm 2 for read
 * only. Members of a group in the model's administrator list may edit every scheme.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class DataQueryAnalyticsHelperTest {

    @BeforeEach
    void seed() {
        // User 11 is in group 501 (child of 500); user 12 is in group 600, an administrator group of model 1.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + "'bos_usergroup': [{'id': 500}, {'id': 501, 'parent': 500}, {'id': 600}],"
                + "'bos_usergroupstaff': [{'id': 1, 'user': 11, 'usergroup': 501}, {'id': 2, 'user': 12, 'usergroup': 600}],"
                + "'bcm_modelperm': [{'id': 1, 'model': 1, 'modelpermentry': [{'id': 1, 'eusers': 600}]}],"
                + "'bcm_analyticsscheme_base': ["
                + "{'id': 100, 'model': 1, 'permrange': '2', 'creator': 10},"
                + "{'id': 101, 'model': 1, 'permrange': '1', 'creator': 10},"
                + "{'id': 102, 'model': 1, 'permrange': '2', 'creator': 10},"
                + "{'id': 103, 'model': 1, 'permrange': '2', 'creator': 10},"
                + "{'id': 104, 'model': 1, 'permrange': '2', 'creator': 10}],"
                + "'bcm_permclass': ["
                + "{'id': 900, 'model': 1, 'entryentity': [{'id': 1, 'user': 500, 'perm': '3'}, {'id': 2, 'user': 10, 'perm': '2'}]},"
                + "{'id': 901, 'model': 1, 'entryentity': [{'id': 3, 'user': 501, 'perm': '2'}]},"
                + "{'id': 902, 'model': 1}],"
                + "'bcm_permclass_entity': ["
                + "{'id': 1, 'model': 1, 'entityname': 'bcm_analyticsscheme_base', 'entityid': 102, 'permclass': 900},"
                + "{'id': 2, 'model': 1, 'entityname': 'bcm_analyticsscheme_base', 'entityid': 103, 'permclass': 901},"
                + "{'id': 3, 'model': 1, 'entityname': 'bcm_analyticsscheme_base', 'entityid': 104, 'permclass': 902}]}");
    }

    @Test
    void schemesAUserMayUseAndGrantFollowSchemeRangeAndPermissionClasses() {
        // User 11 sees neither 101, which is self-only, nor 104, whose class has no entries.
        // Schemes 102 and 103 come through groups 500 and 501.
        assertEquals(set(100, 102, 103), DataQueryAnalyticsHelper.getHavePermSchemeIds(1, 11));
        // Only 102 is editable, because parent group 500 holds perm 3 there while group 501 holds
        // only perm 2 on 103.
        assertEquals(set(100, 102), DataQueryAnalyticsHelper.getHavePermSchemeIdsOfWrite(1, 11));
        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(101L, false);
        expected.put(102L, true);
        expected.put(103L, false);
        // Parameter order differs between these methods: here the ids come first, then the model,
        // then the user.
        assertEquals(expected, DataQueryAnalyticsHelper.isHavePermOfBatchSchemeOfWrite(set(101, 102, 103), 1, 11));
        assertTrue(DataQueryAnalyticsHelper.isHavePermOfSchemeOfWrite(102, 1, 11));
    }

    @Test
    void creatorSeesOwnSchemeAndTheStrongestRestrictionOfAClassWins() {
        // User 10 is the creator of the self-only scheme 101; class 900 gives user 10 read only and a group edit.
        assertEquals(set(100, 101, 102), DataQueryAnalyticsHelper.getHavePermSchemeIds(1, 10));
        // User 10 holds perm 2 in class 900 and is not in group 500, so 102 is read only. Schemes
        // 103 and 104 stay hidden even though user 10 created them.
        assertEquals(set(100, 101), DataQueryAnalyticsHelper.getHavePermSchemeIdsOfWrite(1, 10));
    }

    @Test
    void modelAdministratorsThroughAGroupGetEverySchemeUnlessGalaxy() {
        // This method takes the user before the model.
        assertTrue(DataQueryAnalyticsHelper.ifUserHasRootPermByModelFromDb(12, 1));
        assertFalse(DataQueryAnalyticsHelper.ifUserHasRootPermByModelFromDb(11, 1));
        assertEquals(set(100, 101, 102, 103, 104), DataQueryAnalyticsHelper.getHavePermSchemeIdsOfWrite(1, 12));
        // The property is JVM-wide, so it is cleared in the finally block to keep it from reaching
        // other tests.
        System.setProperty("isGalaxySystem", "TRUE");
        try {
            assertFalse(DataQueryAnalyticsHelper.ifUserHasRootPermByModelFromDb(12, 1));
        } finally {
            System.clearProperty("isGalaxySystem");
        }
    }

    @Test
    void zeroIdsGiveNoAnswer() {
        // A zero model id gives null, not an empty set.
        assertNull(DataQueryAnalyticsHelper.getHavePermSchemeIds(0, 11));
        assertFalse(DataQueryAnalyticsHelper.isHavePermOfSchemeOfWrite(102, 1, 0));
        assertTrue(DataQueryAnalyticsHelper.isHavePermOfBatchSchemeOfWrite(set(102), 0, 11).isEmpty());
    }

    private static Set<Long> set(long... ids) {
        Set<Long> s = new HashSet<>();
        Arrays.stream(ids).forEach(s::add);
        return s;
    }
}
