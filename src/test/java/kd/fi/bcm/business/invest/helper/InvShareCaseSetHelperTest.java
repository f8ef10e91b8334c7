/*
 * Tests how a share case is chosen for each org of an entity tree. Each test seeds a tree under G,
 * a default share case DEF (501), and settings that tie an org's range to another case in dseq
 * order. findShareCaseByOrg is asked for a set of org ids and returns a map from each id to the
 * chosen case id.
 */
package kd.fi.bcm.business.invest.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class InvShareCaseSetHelperTest {

    // An org takes the first setting whose range holds it, else the model's default share case
    @Test
    void orgsTakeTheFirstMatchingSettingOrTheDefaultCase() {
        // Tree: G (12) under Entity, A (13) and H (15) under G, A1 (17) under A, B (14) under A1,
        // and H1 (16) under H. Setting 601 ties A to SC2 (502) with range 80 and dseq 1, and
        // setting 602 ties H to SC3 (503) with range 10 and dseq 2.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'shortnumber': 'E', 'model': 1, 'membermodel': 'bcm_entitymembertree'}],"
                + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
                + " {'id': 12, 'number': 'G', 'model': 1, 'dimension': 101, 'parent': 11},"
                + " {'id': 13, 'number': 'A', 'model': 1, 'dimension': 101, 'parent': 12},"
                + " {'id': 17, 'number': 'A1', 'model': 1, 'dimension': 101, 'parent': 13},"
                + " {'id': 14, 'number': 'B', 'model': 1, 'dimension': 101, 'parent': 17, 'isleaf': true},"
                + " {'id': 15, 'number': 'H', 'model': 1, 'dimension': 101, 'parent': 12},"
                + " {'id': 16, 'number': 'H1', 'model': 1, 'dimension': 101, 'parent': 15, 'isleaf': true}],"
                + "'bcm_invsharecase': [{'id': 501, 'model': 1, 'number': 'DEF', 'isdefault': true},"
                + " {'id': 502, 'model': 1, 'number': 'SC2'}, {'id': 503, 'model': 1, 'number': 'SC3'}],"
                + "'bcm_invsharecaseset': [{'id': 601, 'model': 1, 'scenario': 51, 'entity': 13, 'range': '80', 'sharecase': 502, 'dseq': 1},"
                + " {'id': 602, 'model': 1, 'scenario': 51, 'entity': 15, 'range': '10', 'sharecase': 503, 'dseq': 2}]}");

        Map<Long, Long> cases = InvShareCaseSetHelper.findShareCaseByOrg(1L, 51L, new HashSet<>(Arrays.asList(12L, 13L, 17L, 15L)));

        // G lies in neither setting and gets DEF. A and its child A1 both take 601's SC2, and H
        // takes 602's SC3.
        assertEquals(501L, cases.get(12L));
        assertEquals(502L, cases.get(13L));
        assertEquals(502L, cases.get(17L));
        assertEquals(503L, cases.get(15L));
        // With 52 in place of 51, which no setting uses, the default 501 comes back.
        assertEquals(501L, InvShareCaseSetHelper.findShareCase(1L, 52L));
    }

    // A sibling whose number begins with the setting org's number is not below it
    @Test
    void aSiblingWhoseNumberBeginsWithTheSettingOrgsTakesTheDefaultCase() {
        // A_2 (14) is a sibling of A (13) under G, and its number starts with A, the setting org's
        // number.
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'shortnumber': 'E', 'model': 1, 'membermodel': 'bcm_entitymembertree'}],"
                + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
                + " {'id': 12, 'number': 'G', 'model': 1, 'dimension': 101, 'parent': 11},"
                + " {'id': 13, 'number': 'A', 'model': 1, 'dimension': 101, 'parent': 12},"
                + " {'id': 14, 'number': 'A_2', 'model': 1, 'dimension': 101, 'parent': 12},"
                + " {'id': 15, 'number': 'B', 'model': 1, 'dimension': 101, 'parent': 14, 'isleaf': true},"
                + " {'id': 16, 'number': 'C', 'model': 1, 'dimension': 101, 'parent': 13, 'isleaf': true}],"
                + "'bcm_invsharecase': [{'id': 501, 'model': 1, 'number': 'DEF', 'isdefault': true}, {'id': 502, 'model': 1, 'number': 'SC2'}],"
                + "'bcm_invsharecaseset': [{'id': 601, 'model': 1, 'scenario': 51, 'entity': 13, 'range': '80', 'sharecase': 502, 'dseq': 1}]}");

        // A_2 is not below A in the tree, so despite the shared prefix it must get DEF (501).
        assertEquals(501L, InvShareCaseSetHelper.findShareCaseByOrg(1L, 51L, new HashSet<>(Arrays.asList(14L))).get(14L));
    }
}
