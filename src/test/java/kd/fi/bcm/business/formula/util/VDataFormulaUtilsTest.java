/*
 * Tests that VDataFormulaUtils parses a V_DATA call embedded in a cell expression into a value
 * object holding its model number, its columns and its argument text.
 */
package kd.fi.bcm.business.formula.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.FormulaData;
import kd.fi.bcm.business.vo.VDataFormulaVo;

class VDataFormulaUtilsTest {

    // The editor reads a V_DATA formula out of a cell's expression
    @Test
    void aFormulaIsReadOutOfAnExpression() {
        Fixture.seed(FormulaData.cube());
        // The leading "=" and the trailing "*2" surround the call; only the V_DATA arguments are
        // parsed.
        VDataFormulaVo vo = VDataFormulaUtils.parseFormula("=V_DATA(\"CM\",\"CM01\",\"0\",\"E.E1,A.{A1,A2}\",\"FMoney\")*2");
        assertEquals("CM01", vo.getModelNum());
        assertEquals(2, vo.getColumnVos().size());
        // The fetch string rebuilds just the quoted argument list, without the V_DATA wrapper or
        // the *2 factor.
        assertEquals("\"CM\",\"CM01\",\"0\",\"E.E1,A.{A1,A2}\",\"FMoney\"", vo.toFetchDataString());
    }
}
