/*
 * Tests that YearMemTree.initSpecialTrees generates the model's preset years under an AllYear
 * node. With startfy '25' and presetyear 3, the test expects FY2021 to FY2023, and checks FY2023's
 * stored form through initToDyna.
 */
package kd.fi.bcm.business.dimension.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;

class YearMemTreeTest {

    @Test
    void theModelsPresetYearsAreAddedUnderAllYear() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'startfy': '25', 'presetyear': 3}],"
                + "'bcm_dimension': [{'id': 103, 'number': 'Year', 'model': 1, 'membermodel': 'bcm_fymembertree'}]}");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(1L, "bcm_model");
        YearMemTree root = new YearMemTree(model, 103L);
        root.setNumber("Year");
        root.setLongnumber("Year");
        root.setLevel(1);
        // AllYear is added by hand before initSpecialTrees, and the generated years appear under
        // this node.
        YearMemTree all = new YearMemTree(model, 103L);
        all.setNumber("AllYear");
        all.setLongnumber("Year!AllYear");
        all.setLevel(2);
        root.getChildren().add(all);

        root.initSpecialTrees();

        assertEquals(Arrays.asList("FY2021", "FY2022", "FY2023"),
                all.getChildren().stream().map(AbstractDimensionMemTree::getNumber).collect(Collectors.toList()));
        assertFalse(all.isIsleaf());
        DynamicObject fy2023 = all.getChildren().get(2).initToDyna();
        assertEquals("bcm_fymembertree", fy2023.getDynamicObjectType().getName());
        assertEquals("2023年", fy2023.getString("name"));
        assertEquals("Year!AllYear!FY2023", fy2023.getString("longnumber"));
        assertEquals(all.getId(), fy2023.getLong("parent_id"));
        // dseq follows position under AllYear, so the third year gets 3.
        assertEquals(3, fy2023.getInt("dseq"));
        // Generated years are stored with storagetype "4".
        assertEquals("4", fy2023.getString("storagetype"));
    }
}
