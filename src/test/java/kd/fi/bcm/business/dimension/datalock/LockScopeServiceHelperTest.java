/*
 * Tests the lock-scope helper against an in-memory fixture seeded by LockData.seed, reading back
 * the bcm_lockscope, bcm_lockscopeorg and t_olap_datascope rows it writes. Most tests first run
 * the shared commit() submit, then act on that state and compare the rows. The three private
 * readers turn rows into sorted sets and maps, so the assertions compare text and ignore row
 * order. Covered paths are querying a lock, merge commit and merge back, archiving and its
 * reversal, member edits, guard failures, the cube's scope limit and a model with no lock
 * dimension.
 */
package kd.fi.bcm.business.dimension.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.Pair;

class LockScopeServiceHelperTest {

    /** The submit of stage ST1 in Actual/FY2025/M_M01 (plan PL1 locks A11 and A2): P1 and C1 in CNY, P1 in USD. */
    private static void commit() {
        // Arguments are model 1, the ids 202, 304 and 402 of the period the javadoc names, and
        // stage 801. Each pair is (currency, org), so CNY gets two orgs and USD one, which later
        // tests read back as two scope rows.
        LockScopeServiceHelper.mergeCommit(1, 202, 304, 402, 801,
                Arrays.asList(Pair.onePair("CNY", "P1"), Pair.onePair("CNY", "C1"), Pair.onePair("USD", "P1")));
        // Clears the thread cache after the write, so later reads in the same test do not reuse
        // values cached during the commit.
        ThreadCache.clear();
    }

    /**
     * Takes the first bcm_lockscope row with this fcurrency, which relies on one row per currency.
     * When no row matches, it fails the test with an AssertionError instead of returning null.
     */
    private static Map<String, Object> scopeRow(String currency) {
        return Fixture.rows("bcm_lockscope").stream().filter(r -> currency.equals(r.get("fcurrency"))).findFirst()
                .orElseThrow(() -> new AssertionError("no lock scope of " + currency));
    }

    /**
     * Compares with equals, so scopeId must have the same type as the stored flockscopeid. A
     * TreeSet makes the result order-free, and a scope with no org rows gives an empty set.
     */
    private static Set<String> orgs(Object scopeId) {
        return Fixture.rows("bcm_lockscopeorg").stream().filter(r -> scopeId.equals(r.get("flockscopeid")))
                .map(r -> (String) r.get("forg")).collect(Collectors.toCollection(TreeSet::new));
    }

    /** The cube's lock scopes: scope name -> dimension -> members text. */
    private static Map<String, Map<String, String>> cube() {
        // If two rows share a scope name and dimension, the later row overwrites the earlier one.
        // An empty table gives an empty map, which the limit test relies on.
        Map<String, Map<String, String>> out = new TreeMap<>();
        for (Map<String, Object> r : Fixture.rows("t_olap_datascope")) {
            out.computeIfAbsent((String) r.get("fname"), k -> new TreeMap<>()).put((String) r.get("fdimension"),
                    String.valueOf(r.get("fmembers")));
        }
        return out;
    }

    @Test
    void queryLockScopeTellsWhichOrgAndLockMemberAStageLocks() {
        Fixture.seed(LockData.seed(""));
        commit();

        LockScope scope = LockScopeServiceHelper.queryLockScope(1, "Actual", new HashSet<>(Arrays.asList("FY2025")),
                new HashSet<>(Arrays.asList("M_M01")), new HashSet<>(Arrays.asList("CNY")));

        // isLock returns a Pair: p1 is the lock flag and p2 lists (stage name, plan name). C1 is a
        // committed org and A11 a locked member, so it is locked by stage 801 of plan 901.
        assertEquals(Pair.onePair(true, Arrays.asList(Pair.onePair("Report stage", "Plan 1"))),
                scope.isLock("FY2025", "M_M01", "CNY", "C1", "A11"));
        // P1_C2 was never committed itself but is under the committed P1, so it is locked too; A2
        // is the plan's other lock member.
        assertEquals(Pair.onePair(true, Arrays.asList(Pair.onePair("Report stage", "Plan 1"))),
                scope.isLock("FY2025", "M_M01", "CNY", "P1_C2", "A2"));
        // P2 was never submitted and A12 is not a lock member, so both come back unlocked.
        assertFalse(scope.isLock("FY2025", "M_M01", "CNY", "P2", "A11").p1);
        assertFalse(scope.isLock("FY2025", "M_M01", "CNY", "C1", "A12").p1);
        // USD P1 was committed, but the query loaded only the CNY currency, so the USD scope is
        // not consulted.
        assertFalse(scope.isLock("FY2025", "M_M01", "USD", "P1", "A11").p1);
        assertEquals("Account", LockScopeServiceHelper.getLockDimNumber(1));
        assertTrue(LockScopeServiceHelper.isExistLockDim(1));
    }

    @Test
    void mergeCommitSavesAScopePerCurrencyWithItsOrgsAndCreatesItInTheCube() {
        Fixture.seed(LockData.seed(""));
        commit();

        Map<String, Object> cny = scopeRow("CNY");
        // One row per currency: CNY and USD give two rows.
        assertEquals(2, Fixture.rows("bcm_lockscope").size());
        // 901 is the plan that StageServiceHelperTest shows for this period, and 801 is the
        // submitting stage.
        assertEquals(901L, cny.get("fschemeid"));
        assertEquals(801L, cny.get("fstageid"));
        // The key joins scenario, year, period and currency with underscores.
        assertEquals("Actual_FY2025_M_M01_CNY", cny.get("fcombinekey"));
        assertEquals(new TreeSet<>(Arrays.asList("A11", "A2")), new TreeSet<>(com.alibaba.fastjson.JSON.parseArray((String) cny.get("flockdim"), String.class)));
        assertEquals(new TreeSet<>(Arrays.asList("C1", "P1")), orgs(cny.get("fid")));
        assertEquals(new TreeSet<>(Arrays.asList("P1")), orgs(scopeRow("USD").get("fid")));
        Map<String, String> cubeScope = cube().get((String) cny.get("fscopename"));
        assertEquals("[\"A11\",\"A2\"]", cubeScope.get("Account"));
        // The cube's Entity list holds the committed orgs plus P1's children written as P1_C1 and
        // P1_C2, sorted as text.
        assertEquals("[\"C1\",\"P1\",\"P1_C1\",\"P1_C2\"]", cubeScope.get("Entity"));
        assertEquals("[\"CNY\"]", cubeScope.get("Currency"));
        assertEquals("[\"FY2025\"]", cubeScope.get("Year"));
        // One cube scope per saved currency row.
        assertEquals(2, cube().size());
    }

    @Test
    void mergeBackRemovesTheOrgsAndDropsScopesLeftWithout() {
        Fixture.seed(LockData.seed(""));
        commit();
        String usdScope = (String) scopeRow("USD").get("fscopename");

        // Removes C1 from the CNY scope and P1, its only org, from the USD scope.
        LockScopeServiceHelper.mergeBack(1, 202, 304, 402, 801,
                Arrays.asList(Pair.onePair("CNY", "C1"), Pair.onePair("USD", "P1")));

        Map<String, Object> cny = scopeRow("CNY");
        // The USD row is dropped because it has no orgs left, while CNY keeps P1.
        assertEquals(1, Fixture.rows("bcm_lockscope").size());
        assertEquals(new TreeSet<>(Arrays.asList("P1")), orgs(cny.get("fid")));
        // Removing C1 also removes it from the cube's Entity list, leaving P1 and its children.
        assertEquals("[\"P1\",\"P1_C1\",\"P1_C2\"]", cube().get((String) cny.get("fscopename")).get("Entity"));
        assertFalse(cube().containsKey(usdScope));
    }

    @Test
    void archivingSwapsTheStageScopesForOneWholePeriodScopeAndAntiArchivingRestoresThem() {
        Fixture.seed(LockData.seed(""));
        commit();
        String cnyScope = (String) scopeRow("CNY").get("fscopename");

        LockScopeServiceHelper.archiving(1, 202, 304, 402);
        ThreadCache.clear();

        // The archive row is picked out by ftype "1"; the two stage rows stay beside it, giving
        // the count of 3.
        Map<String, Object> arch = Fixture.rows("bcm_lockscope").stream().filter(r -> "1".equals(r.get("ftype"))).findFirst().get();
        assertEquals(3, Fixture.rows("bcm_lockscope").size());
        // The archive key has no currency part, unlike the stage key Actual_FY2025_M_M01_CNY.
        assertEquals("Actual_FY2025_M_M01", arch.get("fcombinekey"));
        Map<String, String> archCube = cube().get((String) arch.get("fscopename"));
        // The stage scopes leave the cube, and one scope with "*" for Entity, Currency and Account
        // covers the whole period.
        assertEquals(1, cube().size());
        assertEquals("[\"*\"]", archCube.get("Entity"));
        assertEquals("[\"*\"]", archCube.get("Currency"));
        assertEquals("[\"*\"]", archCube.get("Account"));
        assertEquals("[\"M_M01\"]", archCube.get("Period"));
        assertTrue(StageServiceHelper.isLockArchive(1L, 202L, 304L, 402L));
        LockScope scope = LockScopeServiceHelper.queryLockScope(1, "Actual", new HashSet<>(Arrays.asList("FY2025")),
                new HashSet<>(Arrays.asList("M_M01")), new HashSet<>(Arrays.asList("EUR")));
        // EUR and P2 were never committed, yet they are locked once the period is archived.
        assertTrue(scope.isLock("FY2025", "M_M01", "EUR", "P2", "A1").p1);

        LockScopeServiceHelper.antiArchiving(1, 202, 304, 402);

        // After antiArchiving, the archive row is gone and the cube again holds exactly the two
        // stage scopes with their original Entity text.
        assertEquals(2, Fixture.rows("bcm_lockscope").size());
        assertEquals(new TreeSet<>(Arrays.asList(cnyScope, (String) scopeRow("USD").get("fscopename"))), cube().keySet());
        assertEquals("[\"C1\",\"P1\",\"P1_C1\",\"P1_C2\"]", cube().get(cnyScope).get("Entity"));
    }

    @Test
    void memberEditsKeepTheScopesInStep() {
        // Adds two merge-control records, one for C1 and one for P2, for the deletion step at the
        // end.
        Fixture.seed(LockData.seed(", 'bcm_mergecontrolstatus': [{'id': 1201, 'model': 1, 'orgnumber': 'C1'},"
                + " {'id': 1202, 'model': 1, 'orgnumber': 'P2'}]"));
        commit();
        String cnyScope = (String) scopeRow("CNY").get("fscopename");
        String usdScope = (String) scopeRow("USD").get("fscopename");

        Map<String, Set<String>> added = new HashMap<>();
        added.put("P1", new HashSet<>(Arrays.asList("C3")));
        // The map goes from parent to new children. P1 is locked, so its new child C3 joins the
        // CNY cube scope as P1_C3.
        LockScopeServiceHelper.addOrgToLockScope(1, added);
        assertEquals("[\"C1\",\"P1\",\"P1_C1\",\"P1_C2\",\"P1_C3\"]", cube().get(cnyScope).get("Entity"));

        // Removing C1 as an org drops it from both the scope's org rows and the cube's Entity
        // list.
        LockScopeServiceHelper.removeOrgToLockScope(1, new HashSet<>(Arrays.asList("C1")));
        assertEquals(new TreeSet<>(Arrays.asList("P1")), orgs(scopeRow("CNY").get("fid")));
        assertEquals("[\"P1\",\"P1_C1\",\"P1_C2\",\"P1_C3\"]", cube().get(cnyScope).get("Entity"));

        LockScopeServiceHelper.removeLockDimMember(1, new HashSet<>(Arrays.asList("A2")));
        // flockdim is compared here as exact JSON text, unlike the set comparison in the commit
        // test.
        assertEquals("[\"A11\"]", scopeRow("CNY").get("flockdim"));
        assertEquals("[\"A11\"]", cube().get(cnyScope).get("Account"));

        // Deleting the USD currency member removes the USD scope row and its cube scope.
        LockScopeServiceHelper.removeDimMember(1, "Currency", new HashSet<>(Arrays.asList("USD")));
        assertEquals(1, Fixture.rows("bcm_lockscope").size());
        assertFalse(cube().containsKey(usdScope));

        // P2_C1 matches no record, so only C1's record 1201 is deleted and P2's 1202 remains.
        LockScopeServiceHelper.deleteOrgMergeControlRecord(1, new HashSet<>(Arrays.asList("C1", "P2_C1")));
        assertEquals(Arrays.asList(1202L), Fixture.rows("bcm_mergecontrolstatus").stream().map(r -> r.get("fid")).collect(Collectors.toList()));
    }

    @Test
    void aLockedPeriodCannotBeArchivedTwiceNorCommittedWhileArchived() {
        Fixture.seed(LockData.seed(""));
        commit();
        LockScopeServiceHelper.archiving(1, 202, 304, 402);
        ThreadCache.clear();

        // A period that is already archived cannot be archived again.
        assertThrows(KDBizException.class, () -> LockScopeServiceHelper.archiving(1, 202, 304, 402));
        // A submit into the archived period also fails, even for the new org P2.
        assertThrows(KDBizException.class, () -> LockScopeServiceHelper.mergeCommit(1, 202, 304, 402, 801,
                Arrays.asList(Pair.onePair("CNY", "P2"))));
        // Period 403 was not archived in this test, so reversing it throws.
        assertThrows(KDBizException.class, () -> LockScopeServiceHelper.antiArchiving(1, 202, 304, 403));
    }

    @Test
    void mergeCommitStopsWhenTheCubeHoldsAsManyScopesAsTheModelAllows() {
        // Lowers the seeded cube limit from 20 to 1, while commit needs two scopes, CNY and USD.
        Fixture.seed(LockData.seed("").replace("'defaultparams': '20'", "'defaultparams': '1'"));

        KDBizException e = assertThrows(KDBizException.class, LockScopeServiceHelperTest::commit);

        // The message carries the limit of 1.
        assertTrue(e.getMessage().contains("已满1条"));
        // Nothing is written on failure: there are no scope rows and no cube scopes.
        assertTrue(Fixture.rows("bcm_lockscope").isEmpty());
        assertTrue(cube().isEmpty());
    }

    @Test
    void aModelWithoutLockDimensionLocksNothing() {
        // Dropping the isstage flag from the seed leaves the model with no lock dimension.
        Fixture.seed(LockData.seed("").replace(", 'isstage': true", ""));

        // With no lock dimension, even a null currency set yields a scope that locks nothing.
        assertFalse(LockScopeServiceHelper.queryLockScope(1, "Actual", new HashSet<>(Arrays.asList("FY2025")),
                new HashSet<>(Arrays.asList("M_M01")), null).isLock("FY2025", "M_M01", "CNY", "P1", "A11").p1);
        // The _HasEmpty variant returns an empty string where getLockDimNumber throws.
        assertEquals("", LockScopeServiceHelper.getLockDimNumber_HasEmpty(1));
        assertThrows(KDBizException.class, () -> LockScopeServiceHelper.getLockDimNumber(1));
    }
}
