/*
 * Checks how intercompany members are versioned from their forbidden periods. Each test seeds one
 * model, M1, where C2 exists both as an inner member (27, under ICEntity) and as a shared outer
 * member (29, under ICOEntity). Only the CM060 preset parameter changes between tests. The tests
 * then call ICVersionServiceHelper in two ways: batchSynchroMemberSlowEvolving writes the tag,
 * expression and slow-evolving tables, and the query methods resolve which C2 member is valid for
 * a given year and period.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

class ICVersionServiceHelperTest {

    /** Model M1: C2 is an inner org (26/27 under ICEntity) and an outer org (29, shared, under ICOEntity). */
    private static final String MODEL = "'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + "'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree'},"
            + "{'id': 102, 'number': 'InternalCompany', 'model': 1, 'membermodel': 'bcm_icmembertree'},"
            + "{'id': 103, 'number': 'Year', 'model': 1, 'membermodel': 'bcm_fymembertree'},"
            + "{'id': 104, 'number': 'Period', 'model': 1, 'membermodel': 'bcm_periodmembertree'}],"
            + "'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
            + "{'id': 12, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 11, 'isinnerorg': true},"
            + "{'id': 13, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 11, 'isinnerorg': true, 'entitypart': [{'isouterorg': true}]}],"
            + "'bcm_fymembertree': [{'id': 31, 'number': 'Year', 'model': 1, 'dimension': 103},"
            + "{'id': 32, 'number': 'FY2024', 'model': 1, 'dimension': 103, 'parent': 31}],"
            + "'bcm_periodmembertree': [{'id': 41, 'number': 'Period', 'model': 1, 'dimension': 104},"
            + "{'id': 42, 'number': 'M_M03', 'model': 1, 'dimension': 104, 'parent': 41, 'expmonth': 3, 'expday': 31},"
            + "{'id': 43, 'number': 'M_M09', 'model': 1, 'dimension': 104, 'parent': 41, 'expmonth': 9, 'expday': 30}],"
            + "'bcm_icmembertree': [{'id': 21, 'number': 'InternalCompany', 'model': 1, 'dimension': 102},"
            + "{'id': 22, 'number': 'ICTotal', 'model': 1, 'dimension': 102, 'parent': 21},"
            + "{'id': 23, 'number': 'ICEntity', 'model': 1, 'dimension': 102, 'parent': 22},"
            + "{'id': 24, 'number': 'ICOEntity', 'model': 1, 'dimension': 102, 'parent': 22},"
            + "{'id': 25, 'number': 'ICNone', 'model': 1, 'dimension': 102, 'parent': 21},"
            + "{'id': 26, 'number': 'C1', 'model': 1, 'dimension': 102, 'parent': 23},"
            + "{'id': 27, 'number': 'C2', 'model': 1, 'dimension': 102, 'parent': 23,"
            + " 'forbiddenrecords': [{'forbiddentype': '0', 'forbiddeneffdate': '2024-09-01'}]},"
            + "{'id': 28, 'number': 'X1', 'model': 1, 'dimension': 102, 'parent': 24},"
            + "{'id': 29, 'number': 'C2', 'model': 1, 'dimension': 102, 'parent': 24, 'storagetype': '3', 'copyfrom': 27,"
            + " 'forbiddenrecords': [{'forbiddentype': '1', 'forbiddeneffdate': '2024-01-01', 'forbiddenexpdate': '2024-06-30'},"
            + " {'forbiddentype': '0', 'forbiddeneffdate': '2024-07-01'}, {'forbiddentype': '1', 'forbiddeneffdate': '2024-09-15'}]}],";

    /**
     * Appends a CM060 preset row to MODEL, with params set only for model 1. MODEL already ends in
     * a comma, so the row follows it directly. A non-empty olap fragment must begin with its own
     * comma; passing "" leaves just the model and the parameter.
     */
    private static String seed(String cm060, String olap) {
        return "{" + MODEL + "'epbs_preset_param': [{'id': 901, 'number': 'CM060', 'isolate': true, 'defaultparams': '0',"
                + " 'entryentity': [{'model': 1, 'params': '" + cm060 + "'}]}]" + olap + "}";
    }

    /**
     * Joins the chosen columns of each row with '|' and collects the results into a TreeSet.
     * Comparisons therefore ignore row order and merge duplicate rows. A missing column shows up
     * as "null" through String.valueOf.
     */
    private static Set<String> column(String table, String... columns) {
        return Fixture.rows(table).stream()
                .map(r -> Arrays.stream(columns).map(c -> String.valueOf(r.get(c))).collect(Collectors.joining("|")))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void synchronisingTagsTheMembersSetsTheExpressionsAndSyncsTheVersionedMember() {
        // CM060 is on ('1'). The olap tables each hold one row named with an IC_ prefix and one
        // without; after the sync only the rows without the prefix are expected to remain.
        Fixture.seed(seed("1", ",'t_olap_piecewise': ["
                + "{'fid': 1, 'fcube': 'M1', 'fdimension': 'InternalCompany', 'fmember': 'ICEntity', 'fname': 'IC_FUN_OLD'},"
                + "{'fid': 2, 'fcube': 'M1', 'fdimension': 'InternalCompany', 'fmember': 'ICEntity', 'fname': 'KEEP_ME'}],"
                + "'t_olap_datascope': [{'fid': 5, 'fcube': 'M1', 'fkind': 'CubeDataScope', 'fname': 'IC_SCOPE_1', 'fdimension': 'Entity', 'fmembers': '[]'},"
                + "{'fid': 6, 'fcube': 'M1', 'fkind': 'CubeDataScope', 'fname': 'BUDGET', 'fdimension': 'Entity', 'fmembers': '[]'}]"));

        ICVersionServiceHelper.batchSynchroMemberSlowEvolving(1L);

        // The sync creates three tags: internal, external and ICNone.
        assertEquals(new TreeSet<>(Arrays.asList("ICNone", "external", "internal")), column("t_olap_tag", "fname"));
        // C2 gets both tags because one number sits under ICEntity (27) and under ICOEntity (29).
        // ICNone is tagged with its own name.
        assertEquals(new TreeSet<>(Arrays.asList("C1|internal", "C2|external", "C2|internal", "ICNone|ICNone", "X1|external")),
                column("t_olap_membertag", "fmember", "ftag"));
        // The two IC parents aggregate by tag with the slow-evolving type and observe the "parent"
        // property. Their ancestors aggregate plain tag lists, joined with commas in the order
        // shown.
        assertEquals(new TreeSet<>(Arrays.asList("ICEntity|AggTagSlowEvolving|internal|parent", "ICOEntity|AggTagSlowEvolving|external|parent",
                "ICTotal|AggTag|internal,external|", "InternalCompany|AggTag|internal,external,ICNone|")),
                column("t_olap_memberexpr", "fmember", "fexprtype", "ftags", "fobserved"));
        // C2's outer (shared) member: outer side forbidden from January and September (tag internal), inner side from July.
        assertEquals(Collections.singleton("C2|parent|internal|[{\"date\":20240100,\"value\":\"internal\"},"
                + "{\"date\":20240700,\"value\":\"external\"},{\"date\":20240900,\"value\":\"internal\"}]"),
                column("t_olap_slowevolving", "fmember", "fproperty", "finitvalue", "fpairs"));
        assertEquals(Collections.singleton("KEEP_ME"), column("t_olap_piecewise", "fname"));
        assertEquals(Collections.singleton("BUDGET"), column("t_olap_datascope", "fname"));
    }

    @Test
    void forbiddenPeriodsDecideWhichSideOfAVersionedCompanyIsValid() {
        Fixture.seed(seed("1", ""));
        // 32 is the FY2024 member id, and 42 and 43 are the ids of the M_M03 and M_M09 periods.
        // The two VersionParams differ only in the period.
        VersionParam march = new VersionParam(1L, 0L, 32L, 42L);
        VersionParam september = new VersionParam(1L, 0L, 32L, 43L);

        // March: only the outer side of C2 is forbidden, so the inner member stands in for C2.
        assertEquals(Collections.singleton(29L), ICVersionServiceHelper.getInvalidIdByParent(march));
        // The inner member 27 is returned because it is the only C2 member not yet forbidden in
        // the March period.
        assertEquals(27L, ICVersionServiceHelper.getValidIC(march, "C2").getId());
        // A number is expected here only when every member carrying it is invalid, so the
        // forbidden outer member 29 does not list C2.
        assertTrue(ICVersionServiceHelper.getInvalidNumbers(march).isEmpty());
        // September: both sides are forbidden.
        assertEquals(new HashSet<>(Arrays.asList(27L, 29L)), ICVersionServiceHelper.getInvalidIdByParent(september));
        // When both C2 members are invalid, the lookup returns the NotFoundTreeNode sentinel
        // rather than null.
        assertEquals(IDNumberTreeNode.NotFoundTreeNode, ICVersionServiceHelper.getValidIC(september, "C2"));
        assertEquals(Collections.singleton("C2"), ICVersionServiceHelper.getInvalidNumbers(september));
        VersionParam outerOnly = new VersionParam(1L, 0L, 32L, 43L);
        // Parent id 24 is ICOEntity, so only members under it are checked and 27 drops out of the
        // result.
        outerOnly.setParentId(24L);
        assertEquals(Collections.singleton(29L), ICVersionServiceHelper.getInvalidIdByParent(outerOnly));
    }

    @Test
    void withoutCM060NothingIsVersioned() {
        // With CM060 set to '0', the sync writes no tags and no member counts as invalid.
        Fixture.seed(seed("0", ""));
        VersionParam march = new VersionParam(1L, 0L, 32L, 42L);

        ICVersionServiceHelper.batchSynchroMemberSlowEvolving(1L);

        assertTrue(Fixture.rows("t_olap_tag").isEmpty());
        assertTrue(ICVersionServiceHelper.getInvalidIdByParent(march).isEmpty());
        // Only the number is checked, since either C2 member satisfies it when versioning is off.
        IDNumberTreeNode c2 = ICVersionServiceHelper.getValidIC(march, "C2");
        assertEquals("C2", c2.getNumber());
    }

    @Test
    void aMemberCannotBeSyncedBeforeTheVersionTagsExist() {
        Fixture.seed(seed("1", ""));

        // The batch sync has not run here, so the version tags are absent. The update must throw,
        // and it must leave no slow-evolving row behind.
        assertThrows(KDException.class, () -> ICVersionServiceHelper.updateMemberSlowEvolving(1L, "C2", null));
        List<Map<String, Object>> rows = Fixture.rows("t_olap_slowevolving");
        assertTrue(rows.isEmpty());
    }
}
