/*
 * Checks that V_DATA sums every cell in its member set, and returns an Exception value when the
 * model show number is unknown.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

class VDataCalculateTest {

    @Test
    void vDataSumsTheCellsTheFarServiceFinds() {
        Fixture.seed(FormulaData.cube());
        CalculateService cs = new CalculateService(new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"));
        // {A1,A2} gives 100.5 + 20 = 120.5, and doubling gives 241.
        Object v = cs.calculate("V_DATA(\"CM\",\"CM01\",\"0\",\"E.E1,A.{A1,A2}\",\"FMoney\")*2");
        assertEquals(0, new BigDecimal("241").compareTo((BigDecimal) v));
        // CM09 matches no model show number in the seed, so an Exception is returned.
        assertTrue(cs.calculate("V_DATA(\"CM\",\"CM09\",\"0\",\"E.E1\",\"FMoney\")") instanceof Exception);
    }
}
