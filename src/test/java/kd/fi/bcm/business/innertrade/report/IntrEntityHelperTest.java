/*
 * Tests IntrEntityHelper. It checks which organisations a parent is taken to merge, using an
 * internal-company tree and a merge-structure record. It also checks when a long number counts as
 * the common parent of two others.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.mergecontrol.MergeModel;
import kd.fi.bcm.common.Pair;

class IntrEntityHelperTest {

    @Test
    void theMergedOrgsAreTheInternalCompaniesTheParentMerges() {
        // C1 and C2 sit under ICEntity. The only merge-structure row is for parent P1 and child
        // C2, with ismerge false.
        MergeModel.seed("'bcm_icmembertree': [{'id': 81, 'number': 'InternalCompany', 'model': 1, 'dimension': 108, 'longnumber': 'InternalCompany'},"
                + " {'id': 82, 'number': 'ICEntity', 'model': 1, 'dimension': 108, 'parent': 81, 'longnumber': 'InternalCompany!ICEntity'},"
                + " {'id': 83, 'number': 'C1', 'model': 1, 'dimension': 108, 'parent': 82, 'isleaf': true, 'longnumber': 'InternalCompany!ICEntity!C1'},"
                + " {'id': 84, 'number': 'C2', 'model': 1, 'dimension': 108, 'parent': 82, 'isleaf': true, 'longnumber': 'InternalCompany!ICEntity!C2'}],"
                + "'bcm_mergestructinfo': [{'id': 1, 'model': 1, 'scenario': 51, 'year': 61, 'period': 71, 'orgpnumber': 'P1', 'orgnumber': 'C2', 'ismerge': false}]");

        // The model, scenario, year and period ids match the merge-structure row.
        Map<String, Set<Long>> orgs = IntrEntityHelper.getSortEntity(1L, 51L, 61L, 71L, Pair.onePair("P1", "Entity!P1"));

        // The keys come back in order P1, C1. C2 is absent; its merge-structure row has ismerge
        // false.
        assertEquals(Arrays.asList("P1", "C1"), Arrays.asList(orgs.keySet().toArray()));
        // Entity!P1 is the direct parent of both long numbers, so it counts as their common
        // parent.
        assertTrue(IntrEntityHelper.checkCommonParentEntity("Entity!P1", "Entity!P1!C1", "Entity!P1!C2"));
        // Entity is two levels above both long numbers and is rejected, so the check does not
        // accept an ancestor further up.
        assertFalse(IntrEntityHelper.checkCommonParentEntity("Entity", "Entity!P1!C1", "Entity!P1!C2"));
    }
}
