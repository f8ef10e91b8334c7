/*
 * Tests the dynamic-computing helper, which writes model members to the cube tables t_olap_member,
 * t_olap_aggfactor and t_olap_datascope and turns on the CM006 parameter. SEED builds model 1 with
 * six dimensions through tree(). The private readers flatten each table into a sorted map of text
 * for assertions. The tests run a full upgrade, a model sync and a repair of chosen parents.
 */
package kd.fi.bcm.business.dimension.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.Fixture;

class DynamicComputingServiceHelperTest {

    /** Members "id number parent [property=value ...]" of one dimension of model 1; stored and added unless said. */
    private static String tree(String entity, int dim, String members) {
        StringBuilder sb = new StringBuilder("'" + entity + "': [");
        String[] ms = members.split(",");
        for (int i = 0; i < ms.length; i++) {
            String[] m = ms[i].trim().split(" ");
            sb.append(i > 0 ? "," : "").append("{'id': ").append(m[0]).append(", 'number': '").append(m[1])
                    .append("', 'model': 1, 'dimension': ").append(dim).append(", 'parent': ").append(m[2])
                    .append(", 'dseq': ").append(i + 1);
            if (!ms[i].contains("storagetype=")) {
                sb.append(", 'storagetype': '2'");
            }
            if (!ms[i].contains("aggoprt=")) {
                sb.append(", 'aggoprt': '1'");
            }
            for (int j = 3; j < m.length; j++) {
                String[] kv = m[j].split("=");
                sb.append(", '").append(kv[0]).append("': '").append(kv[1]).append("'");
            }
            sb.append('}');
        }
        return sb.append("]").toString();
    }

    /**
     * The second A11 (706) sits under A2 as storagetype 3 with copyfrom 703. M_M13 gets aggoprt 5
     * and useyear FY2025. CM006 and CM060 start as false.
     */
    private static final String SEED = "{'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree', 'dseq': 1},"
            + " {'id': 102, 'number': 'Scenario', 'model': 1, 'membermodel': 'bcm_scenemembertree', 'dseq': 2},"
            + " {'id': 103, 'number': 'Year', 'model': 1, 'membermodel': 'bcm_fymembertree', 'dseq': 3},"
            + " {'id': 104, 'number': 'Period', 'model': 1, 'membermodel': 'bcm_periodmembertree', 'dseq': 4},"
            + " {'id': 106, 'number': 'Account', 'model': 1, 'membermodel': 'bcm_accountmembertree', 'dseq': 5},"
            + " {'id': 107, 'number': 'Process', 'model': 1, 'membermodel': 'bcm_processmembertree', 'dseq': 6}],"
            + tree("bcm_entitymembertree", 101, "501 Entity 0, 502 P1 501, 503 C1 502, 504 C2 502, 505 P2 501") + ","
            + tree("bcm_scenemembertree", 102, "201 Scenario 0 storagetype=1, 202 Actual 201, 203 Budget 201 storagetype=5") + ","
            + tree("bcm_fymembertree", 103, "301 Year 0 storagetype=1, 302 FY2024 301, 303 FY2025 301") + ","
            + tree("bcm_periodmembertree", 104, "401 Period 0 storagetype=1, 402 M_M12 401, 403 M_M13 401 aggoprt=5 useyear=FY2025") + ","
            + tree("bcm_accountmembertree", 106, "701 Account 0, 702 A1 701, 703 A11 702, 704 A12 702 aggoprt=2,"
                    + " 705 A2 701 storagetype=5, 706 A11 705 storagetype=3 copyfrom=703") + ","
            + tree("bcm_processmembertree", 107, "1701 Process 0, 1702 ERpt 1701, 1703 EIRpt 1702 parentchild=1,"
                    + " 1704 EAdj 1702 aggoprt=2 parentchild=1, 1705 CS 1701 parentchild=1") + ","
            + "'epbs_preset_param': [{'id': 1801, 'number': 'CM006', 'isolate': true, 'defaultparams': 'false'},"
            + " {'id': 1802, 'number': 'CM060', 'isolate': true, 'defaultparams': 'false'},"
            + " {'id': 1803, 'number': 'timeoutSeconds', 'isolate': false, 'defaultparams': '600'}]}";

    /** dimension.member -> storage type, with "+parent" when it aggregates through its parent_child members. */
    private static Map<String, String> members() {
        Map<String, String> out = new TreeMap<>();
        // The value is the storage type text, plus "+parent" when fparentfactor, trimmed, is "1".
        Fixture.rows("t_olap_member").forEach(r -> out.put(r.get("fdimension") + "." + r.get("fnumber"),
                r.get("fstoragetype") + ("1".equals(String.valueOf(r.get("fparentfactor")).trim()) ? "+parent" : "")));
        return out;
    }

    /** dimension.parent -> "child*factor ..." in the order sent. */
    private static Map<String, String> factors() {
        Map<String, String> out = new TreeMap<>();
        // Rows for the same parent are joined in row order. stripTrailingZeros turns a stored 1.00
        // into "1" and -1.0 into "-1".
        Fixture.rows("t_olap_aggfactor").forEach(r -> out.merge(r.get("fdimension") + "." + r.get("fparent"),
                r.get("fmember") + "*" + ((java.math.BigDecimal) r.get("ffactor")).stripTrailingZeros().toPlainString(),
                (a, b) -> a + " " + b));
        return out;
    }

    /** kind.scope.dimension -> members text. */
    private static Map<String, String> scopes() {
        Map<String, String> out = new TreeMap<>();
        // Keys are kind.scope name.dimension.
        Fixture.rows("t_olap_datascope").forEach(r -> out.put(r.get("fkind") + "." + r.get("fname") + "." + r.get("fdimension"),
                String.valueOf(r.get("fmembers"))));
        return out;
    }

    @Test
    void lockUpgradeModelTurnsOnCM006AndSyncsEveryDimensionToTheCube() {
        Fixture.seed(SEED);

        DynamicComputingServiceHelper.lockUpgradeModel(1);
        ThreadCache.clear();

        assertTrue(ParamSettingServiceHelper.getBoolean(1, "CM006"));
        Map<String, String> members = members();
        // From these pairs, storagetype '2' is written as Stored and '5' (A2, Budget) as
        // DynamicCalc.
        assertEquals("Stored", members.get("Account.A12"));
        assertEquals("DynamicCalc", members.get("Account.A2"));
        assertEquals("DynamicCalc", members.get("Scenario.Budget"));
        // Entity P1 carries the parent flag after the upgrade, while the leaf C1 does not.
        assertEquals("Stored+parent", members.get("Entity.P1"));
        assertEquals("Stored", members.get("Entity.C1"));
        Map<String, String> factors = factors();
        // A12 and EAdj have aggoprt '2' and get factor -1; members with the default '1' get 1.
        assertEquals("A11*1 A12*-1", factors.get("Account.A1"));
        // The shared A11 under A2 counts as A2's only child, with factor 1.
        assertEquals("A11*1", factors.get("Account.A2"));
        assertEquals("C1*1 C2*1", factors.get("Entity.P1"));
        assertEquals("EIRpt*1 EAdj*-1", factors.get("Process.ERpt"));
        Map<String, String> scopes = scopes();
        // The process scope lists the members seeded with parentchild=1. The entity scope lists
        // P1's children in parent_child form.
        assertEquals("[\"CS\",\"EAdj\",\"EIRpt\"]", scopes.get("ShieldRule.ProcessShieldRule.Process"));
        assertEquals("[\"P1_C1\",\"P1_C2\"]", scopes.get("ShieldRule.ProcessShieldRule.Entity"));
        Map<String, Object> rule = Fixture.rows("bcm_shieldrule").get(0);
        // The rule for M_M13 gets a Year scope of FY2024, the one seeded year not in its useyear
        // of FY2025.
        assertEquals("Period:M_M13", rule.get("frule"));
        assertEquals("[\"FY2024\"]", scopes.get("ShieldRule.ShieldRule_" + rule.get("fid") + ".Year"));
        assertEquals("[\"M_M13\"]", scopes.get("ShieldRule.ShieldRule_" + rule.get("fid") + ".Period"));
    }

    @Test
    void syncModelSetsOnlyTheStorageTypesOfTheScenario() {
        Fixture.seed(SEED);

        DynamicComputingServiceHelper.syncModel(1);

        // Budget still becomes DynamicCalc, and the Scenario root gets no factor rows.
        assertEquals("DynamicCalc", members().get("Scenario.Budget"));
        assertFalse(factors().containsKey("Scenario.Scenario"));
        assertEquals("A11*1 A12*-1", factors().get("Account.A1"));
        // Unlike the upgrade, the sync leaves Entity P1 without the parent flag.
        assertEquals("Stored", members().get("Entity.P1"));
    }

    @Test
    void repairByParentsAltersOnlyTheParentsAndSendsTheirChildren() {
        Fixture.seed(SEED);

        // 702 is A1, so only A1 is altered.
        DynamicComputingServiceHelper.repairModelByParents("M1", "Account", false, Arrays.asList(702L));

        Map<String, String> members = members();
        members.keySet().removeIf(k -> !k.startsWith("Account."));
        Map<String, String> factors = factors();
        factors.keySet().removeIf(k -> !k.startsWith("Account."));
        // Only A1's own member row is written in the Account dimension, and factor rows are
        // written for its children A11 and A12.
        assertEquals("{Account.A1=Stored}", members.toString());
        assertEquals("{Account.A1=A11*1 A12*-1}", factors.toString());
    }
}
