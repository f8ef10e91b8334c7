/*
 * Checks that V reads cube cells from FormulaData. The formula names the account and process, and
 * the CalContext supplies E1, FY2024, M01, Actual and CNY.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

class VCalculateTest {

    @BeforeEach
    void setUp() {
        Fixture.seed(FormulaData.cube());
    }

    @Test
    void vReadsCubeCellsWithTheContextsDefaultMembers() {
        CalculateService cs = new CalculateService(new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"));
        // Multiplication binds first: 100.5 + 20 × 2 = 140.5.
        Object v = cs.calculate("V(\"A.A1\",\"BP.EIRpt\")+V(\"A.A2\",\"BP.EIRpt\")*2");
        // compareTo ignores scale, so 140.5 matches however many decimals the result carries.
        assertEquals(0, new BigDecimal("140.5").compareTo((BigDecimal) v));
    }

    @Test
    void vReadsCubeCellsWhenADimensionPrefixIsWrittenInAnotherCase() {
        CalculateService cs = new CalculateService(new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"));
        // The prefixes "a" and "bp" resolve to the same dimensions as "A" and "BP", so the total
        // is unchanged.
        Object v = cs.calculate("V(\"a.A1\",\"bp.EIRpt\")+V(\"A.A2\",\"BP.EIRpt\")*2");
        assertEquals(0, new BigDecimal("140.5").compareTo((BigDecimal) v));
    }

    @Test
    void vWithAMemberNotInTheModelFails() {
        CalculateService cs = new CalculateService(new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"));
        // A9 is not an Account member, so the result is an Exception whose message names A9.
        Object v = cs.calculate("V(\"A.A9\",\"BP.EIRpt\")");
        assertTrue(v instanceof Exception);
        assertTrue(((Exception) v).getMessage().contains("A9"));
    }
}
