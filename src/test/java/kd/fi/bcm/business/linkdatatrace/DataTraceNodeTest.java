/*
 * Checks that a data-trace node reads its member by model, dimension and id from one seeded entity
 * tree. It covers the parent-child number and base node of a shared copy, the children of a stored
 * parent, and the currency of a member.
 */
package kd.fi.bcm.business.linkdatatrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.common.enums.StorageTypeEnum;

class DataTraceNodeTest {

    @Test
    void aNodeReadsItsMemberThroughModelDimensionAndId() {
        // Member 15 is a second C2, placed under C1 with storage type '3' and copyfrom 14; member
        // 14 is the stored C2 under Group.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree'}],"
                + "'bcm_currencymembertree': [{'id': 23, 'number': 'USD', 'model': 1}],"
                + "'bcm_entitymembertree': [{'id': 12, 'number': 'Group', 'model': 1, 'dimension': 101},"
                + "{'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12, 'currency': 23, 'dseq': 1},"
                + "{'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12, 'dseq': 2},"
                + "{'id': 15, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 13, 'storagetype': '3', 'copyfrom': 14}]}");

        DataTraceNode shared = new DataTraceNode(15L, "M1", "C2", 13L, true, StorageTypeEnum.SHARE, "Entity");
        // The parent C1 and the node's own number C2, joined by an underscore.
        assertEquals("C1_C2", shared.getParentSonNum());
        // The base node is the copyfrom member, 14.
        assertEquals(14L, shared.getBaseNodeId());
        // No member names 15 as its parent, so the shared node has no children.
        assertTrue(shared.getIDNodeChildrenList().isEmpty());

        DataTraceNode group = new DataTraceNode(12L, "M1", "Group", 0L, false, StorageTypeEnum.STORAGE, "Entity");
        // Group's children sort by dseq as C1 then C2. The share copy 15 sits under 13, not under
        // 12.
        assertEquals("C1,C2", group.getIDNodeChildrenList().stream().map(n -> n.getNumber()).collect(Collectors.joining(",")));
        // C1's currency id 23 resolves to the number USD.
        assertEquals("USD", new DataTraceNode(13L, "M1", "C1", 12L, false, StorageTypeEnum.STORAGE, "Entity").getCurrency());
    }
}
