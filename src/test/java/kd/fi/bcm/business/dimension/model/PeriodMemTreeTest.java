/*
 * Tests how PeriodMemTree.initSpecialTrees builds the period members from the model's flags under
 * a hand-made Period root. The first test covers an April fiscal start with halves, quarters and a
 * thirteenth month, and checks one generated member as written by initToDyna. The second test
 * covers the quarter and day trees. DIMS seeds Year and Period dimensions and two fiscal years.
 */
package kd.fi.bcm.business.dimension.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.Fixture;

class PeriodMemTreeTest {

    private static final String DIMS = "'bcm_dimension': [{'id': 103, 'number': 'Year', 'model': 1, 'membermodel': 'bcm_fymembertree'},"
            + " {'id': 104, 'number': 'Period', 'model': 1, 'membermodel': 'bcm_periodmembertree'}],"
            + "'bcm_fymembertree': [{'id': 301, 'number': 'Year', 'model': 1, 'dimension': 103},"
            + " {'id': 302, 'number': 'FY2024', 'model': 1, 'dimension': 103, 'parent': 301, 'dseq': 1},"
            + " {'id': 303, 'number': 'FY2025', 'model': 1, 'dimension': 103, 'parent': 301, 'dseq': 2}]";

    private static PeriodMemTree root() {
        // The root must have its number, longnumber and level set before initSpecialTrees, since
        // generated members appear to take their longnumber path and level from it.
        PeriodMemTree root = new PeriodMemTree(BusinessDataServiceHelper.loadSingle(1L, "bcm_model"), 104L);
        root.setNumber("Period");
        root.setLongnumber("Period");
        root.setLevel(1);
        root.initSpecialTrees();
        return root;
    }

    private static List<String> numbers(AbstractDimensionMemTree node) {
        return node.getChildren().stream().map(AbstractDimensionMemTree::getNumber).collect(Collectors.toList());
    }

    @Test
    void aFiscalYearFromAprilGetsHalvesQuartersAndThirteenMonthsAsPeriodMembers() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'beginperiod': 4, 'isdetailtomonth': true,"
                + " 'mincludeyear': true, 'mincludeqrt': true, 'monthinclude13': true}], " + DIMS + "}");

        PeriodMemTree root = root();

        AbstractDimensionMemTree total = root.getChildren().get(0);
        assertEquals(Arrays.asList("M_YearTotal"), numbers(root));
        assertEquals(Arrays.asList("M_HF1", "M_HF2"), numbers(total));
        // The second half, then its second quarter, which the longnumber below shows is M_Q4.
        AbstractDimensionMemTree q4 = total.getChildren().get(1).getChildren().get(1);
        assertEquals(Arrays.asList("M_M10", "M_M11", "M_M12", "M_M13"), numbers(q4));
        // The first half, then Q1, then its first month: with beginperiod 4 this is M_M01, named
        // for April, with 30 days.
        PeriodMemTree april = (PeriodMemTree) total.getChildren().get(0).getChildren().get(0).getChildren().get(0);
        assertEquals("M_M01", april.getNumber());
        assertEquals("4月", april.getName());
        assertEquals(30, april.getExpday());
        assertNull(april.getLastperiod());
        PeriodMemTree m13 = (PeriodMemTree) q4.getChildren().get(3);
        // M_M13 takes the last day of the fiscal year ending in March as its effective date.
        assertEquals("3月31日", m13.getEffdate());

        DynamicObject dyna = m13.initToDyna();
        assertEquals("bcm_periodmembertree", dyna.getDynamicObjectType().getName());
        assertEquals("13期", dyna.getString("name"));
        assertEquals("Period!M_YearTotal!M_HF2!M_Q4!M_M13", dyna.getString("longnumber"));
        assertEquals(q4.getId(), dyna.getLong("parent_id"));
        // The level counts the root as 1: Period, M_YearTotal, M_HF2, M_Q4, M_M13 gives 5.
        assertEquals(5, dyna.getLong("level"));
        assertEquals("M_M12", dyna.getString("relatednumber"));
        assertTrue(dyna.getBoolean("isadjust"));
        // useyear lists both years of the seeded Year dimension.
        assertEquals("FY2024,FY2025", dyna.getString("useyear"));
        assertEquals("5", dyna.getString("aggoprt"));
        assertEquals("C", dyna.getString("status"));
        assertEquals("1", dyna.getString("enable"));
    }

    @Test
    void quarterAndDayTreesHangUnderTheirOwnYearTotals() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1', 'beginperiod': 1, 'isdetailtoqrt': true,"
                + " 'isdetailtoday': true, 'qrtincludemouth': true}], " + DIMS + "}");

        PeriodMemTree root = root();

        assertEquals(Arrays.asList("Q_YearTotal", "YD_YearTotal"), numbers(root));
        assertEquals(Arrays.asList("Q_Q1", "Q_Q2", "Q_Q3", "Q_Q4"), numbers(root.getChildren().get(0)));
        AbstractDimensionMemTree february = root.getChildren().get(1).getChildren().get(1);
        assertEquals("YD_M02", february.getNumber());
        // February has 28 day members here, the last being YD_D0228.
        assertEquals(28, february.getChildren().size());
        assertEquals("YD_D0228", february.getChildren().get(27).getNumber());
    }
}
