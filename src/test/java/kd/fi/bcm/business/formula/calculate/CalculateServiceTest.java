/*
 * Checks CalculateService.calculate on Excel-style functions against an empty fixture. Results
 * come back as BigDecimal or Boolean, and a function error is returned as an Exception value
 * instead of being thrown.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

class CalculateServiceTest {

    private CalculateService cs;

    @BeforeEach
    void setUp() {
        // No formula here reads the cube, so an empty seed is enough.
        Fixture.seed("{}");
        cs = new CalculateService(new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"));
    }

    @Test
    void excelFunctionsAreCalculatedByTheirCalculators() {
        // 2.345 rounded to 2 places gives 2.35; assertEquals on BigDecimal also compares scale, so
        // the result must have scale 2.
        assertEquals(new BigDecimal("2.35"), cs.calculate("ROUND(2.345,2)"));
        assertEquals(Boolean.TRUE, cs.calculate("AND(1>0,2>1)"));
        assertEquals(BigDecimal.ONE, cs.calculate("MIN(3,1,2)"));
        assertEquals(new BigDecimal("3"), cs.calculate("LEN(\"abc\")"));
        // MIN(3.333,5) = 3.333, times 2 is 6.666, and rounding to 1 place gives 6.7.
        assertEquals(new BigDecimal("6.7"), cs.calculate("ROUND(MIN(3.333,5)*2,1)"));
    }

    @Test
    void calculatorErrorStaysOnTheFormula() {
        // AND with a single argument gives an Exception as the result.
        Object v = cs.calculate("AND(1>0)");
        assertTrue(v instanceof Exception);
        Object m = cs.calculate("MONTH(\"编制日期：\")");
        // The error message starts with the name of the failing function, here MONTH and below
        // YEAR.
        assertTrue(((Exception) m).getMessage().startsWith("MONTH"));
        Object y = cs.calculate("YEAR(\"编制日期：\")");
        assertTrue(((Exception) y).getMessage().startsWith("YEAR"));
        // Zero raised to -1 also comes back as an Exception value.
        assertTrue(cs.calculate("0^-1") instanceof Exception);
    }
}
