/*
 * Tests the Esp formula, which reads confirmed scales from a stored investment relation between an
 * investor and an investee. The base cube is extended with an internal-company member E1, entity
 * E2 and one relation row. Both argument forms of Esp are evaluated against that row, and so is a
 * call with too few arguments.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.FormulaData;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

class EspCalculateTest {

    @Test
    void scalesOfTheRelationAreReadAsFractions() {
        // The relation row stores whole-number scales: confirmscale 60 and minconfirmscale 40. It
        // carries relation type '1' and isdelete '0'.
        Fixture.seed(FormulaData.cube().replace("'bcm_entitymembertree':[",
                "'bcm_icmembertree':[{'id':140,'number':'E1','name':'E1','model':1,'longnumber':'E1','isleaf':'1'}],"
                        + "'bcm_invrelation':[{'id':300,'model':1,'scenario':104,'year':102,'period':103,'orgunit':100,'shareholder':140,"
                        + "'investeecompany':130,'invrelatype':'1','confirmscale':60,'minconfirmscale':40,'isdelete':'0'}],"
                        + "'bcm_entitymembertree':[{'id':130,'number':'E2','name':'E2','model':1,'dimension':10,'longnumber':'E2','isleaf':'1'},"));
        CalculateService cs = new CalculateService(new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"));
        // 60 read as a fraction gives 0.6, so this form returns the confirmed scale.
        assertEquals(0, new BigDecimal("0.6").compareTo((BigDecimal) cs.calculate("Esp(\"1\",\"1\",\"Actual\",\"FY2024\",\"M01\",\"E1\",\"E2\")")));
        // The eight-argument form, with "2" as its third argument, returns 0.4. That is the row's
        // minconfirmscale of 40 read as a fraction.
        assertEquals(0, new BigDecimal("0.4").compareTo((BigDecimal) cs.calculate("Esp(\"E1\",\"1\",\"2\",\"Actual\",\"FY2024\",\"M01\",\"E1\",\"E2\")")));
        // With only three arguments the call fails, and the error comes back as the result value
        // instead of being thrown.
        assertTrue(cs.calculate("Esp(\"1\",\"1\",\"Actual\")") instanceof Exception);
    }
}
