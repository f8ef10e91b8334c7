/*
 * Tests BCMMemberHelper.findMemberByNumber on a small Entity tree where C2 appears twice: as
 * member 14 under Group and as a share copy, member 15, under C1. The node returned carries its
 * parent and children only one level deep. Lookup by number returns the non-share member, and an
 * unknown number gives null.
 */
package kd.fi.bcm.business.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.disclosure.model.BCMMemberTreeNode;

class BCMMemberHelperTest {

    @Test
    void aMemberComesWithItsParentAndChildrenOneLevelDeep() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree'}],"
                + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
                + "{'id': 12, 'number': 'Group', 'name': 'G', 'model': 1, 'dimension': 101, 'parent': 11},"
                + "{'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'dseq': 1},"
                + "{'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'dseq': 2},"
                + "{'id': 15, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 13, 'storagetype': '3', 'copyfrom': 14}]}");

        BCMMemberTreeNode c1 = BCMMemberHelper.findMemberByNumber("M1", "Entity", "C1");
        assertEquals(13L, c1.getId());
        assertEquals("Entity!Group!C1", c1.getLongNumber());
        // Levels count the Entity root as 1, so Entity, Group, C1 gives 3.
        assertEquals(3, c1.getLevel());
        assertEquals("Group", c1.getParent().getNumber());
        assertNull(c1.getParent().getParent());
        assertEquals(1, c1.getChildren().size());
        assertEquals(15L, c1.getChildren().get(0).getId());
        // Storagetype '3' with copyfrom marks member 15 as a share.
        assertTrue(c1.getChildren().get(0).isShare());
        assertTrue(c1.getChildren().get(0).getChildren().isEmpty());

        BCMMemberTreeNode c2 = BCMMemberHelper.findMemberByNumber("M1", "Entity", "C2");
        // The number C2 resolves to member 14, not to its share copy 15.
        assertEquals(14L, c2.getId());
        assertNull(BCMMemberHelper.findMemberByNumber("M1", "Entity", "C9"));
    }
}
