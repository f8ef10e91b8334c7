/*
 * Tests BcmISDimMapUtil, which presets the dimension mappings of an integration scheme for a
 * model. A helper seeds a model with the first n of thirteen dimensions, together with a process,
 * scenario and Stage members and ten source fields of scheme 401. Three cases follow. The first
 * runs a full model and counts the mappings, defaults and source entries. The second adds a
 * ChangeType dimension and checks its default member. The third uses a model missing
 * InternalCompany, which is refused before anything is written.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;

class BcmISDimMapUtilTest {

    /**
     * The order matters: seed takes a prefix of this array, and indexes 9 to 12 are
     * InternalCompany, Process, Scenario and Stage.
     */
    private static final String[] DIMS = {"Entity", "Year", "Period", "Currency", "Account", "Custom1", "Custom2", "Custom3",
            "Custom4", "InternalCompany", "Process", "Scenario", "Stage"};
    /**
     * Ten source field names, seeded as base-entity rows 201 to 210.
     */
    private static final String[] SRC = {"companycode", "year", "period", "currency", "sourceaccount", "sourcec1", "sourcec2",
            "sourcec3", "sourcec4", "sourceicp"};

    /**
     * Dimension i gets id 100 + i and dseq i. With 13 dimensions, Stage is id 112, which its
     * member rows refer to.
     */
    private static void seed(int dims) {
        StringBuilder s = new StringBuilder("{'bcm_model': [{'id': 1, 'number': 'M1'}], 'bcm_dimension': [");
        for (int i = 0; i < dims; i++) {
            // Indexes 0 to 4, 9, 10 and 11 are system dimensions; Custom1 to Custom4 and Stage are
            // not. For example, i = 9 (InternalCompany) is system and i = 12 (Stage) is not.
            boolean sys = i < 5 || i == 9 || i == 10 || i == 11;
            s.append(i == 0 ? "" : ",").append("{'id': ").append(100 + i).append(", 'number': '").append(DIMS[i]).append("', 'name': '")
                    .append(DIMS[i]).append("', 'model': 1, 'issysdimension': ").append(sys).append(", 'dseq': ").append(i).append("}");
        }
        s.append("], 'bcm_processmembertree': [{'id': 501, 'number': 'IRpt', 'name': 'Report', 'model': 1}],")
                .append("'bcm_scenemembertree': [{'id': 502, 'number': 'Actual', 'name': 'Actual', 'model': 1}],")
                .append("'bcm_userdefinedmembertree': [{'id': 600, 'number': 'Stage', 'model': 1, 'dimension': 112, 'level': 1},")
                .append(" {'id': 601, 'number': 'S1', 'name': 'Stage one', 'model': 1, 'dimension': 112, 'parent': 600, 'level': 2}],")
                .append("'bcm_isscheme': [{'id': 401, 'number': 'SC1', 'model': 1}], 'bcm_isbaseentlist': [");
        for (int i = 0; i < SRC.length; i++) {
            s.append(i == 0 ? "" : ",").append("{'id': ").append(201 + i).append(", 'number': '").append(SRC[i]).append("', 'name': '").append(SRC[i]).append("'}");
        }
        Fixture.seed(s.append("]}").toString());
    }

    @Test
    void presetsMappingsOfANonFinancialScheme() {
        seed(DIMS.length);
        // A null filter loads every base-entity row with its id, number and name.
        Object[] src = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number,name", null);
        new BcmISDimMapUtil().isDimMap(1L, 401L, "LG", src);
        List<Map<String, Object>> maps = Fixture.rows("bcm_isdimmap");
        // ten business mappings, one default-member record, one account combination
        assertEquals(12, maps.size());
        // Mapping numbers join the dimension and the source field with a hyphen.
        assertTrue(maps.stream().anyMatch(m -> "Entity-companycode".equals(m.get("fnumber"))));
        // The defaults are Process IRpt, Scenario Actual and Stage S1. For Stage the level-2
        // member is used, not the root.
        assertEquals(java.util.Set.of("IRpt", "Actual", "S1"), Fixture.rows("t_bcm_isdimmaptargdefval").stream()
                .map(r -> r.get("ftargetmemnum")).collect(Collectors.toSet()));
        assertEquals(16, Fixture.rows("t_bcm_isdimmapsrcentry").size());
    }

    @Test
    void presetsTheChangeTypeDefaultOfAModelWithThatDimension() {
        seed(DIMS.length);
        // The ChangeType dimension and its member are inserted straight into the tables after
        // seeding, with dseq 13 after Stage.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_dimension (fid, fnumber, fname, fmodelid, fissysdimension, fdseq) VALUES (113, 'ChangeType', 'ChangeType', 1, '1', 13)");
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_changetypemembertree (fid, fnumber, fname, fmodelid, fdimensionid) VALUES (503, 'YTD', 'Year to date', 1, 113)");
        Object[] src = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number,name", null);
        new BcmISDimMapUtil().isDimMap(1L, 401L, "LG", src);
        assertTrue(Fixture.rows("t_bcm_isdimmaptargdefval").stream().anyMatch(r -> "YTD".equals(r.get("ftargetmemnum"))));
    }

    @Test
    void refusesAModelMissingABusinessDimension() {
        // Only the first nine dimensions, Entity to Custom4, are seeded, so InternalCompany and
        // everything after it is missing.
        seed(9);
        Object[] src = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number,name", null);
        KDBizException e = assertThrows(KDBizException.class, () -> new BcmISDimMapUtil().isDimMap(1L, 401L, "LG", src));
        assertTrue(e.getMessage().contains("InternalCompany"));
        // The refusal leaves no mapping rows behind.
        assertTrue(Fixture.rows("bcm_isdimmap").isEmpty());
    }
}
