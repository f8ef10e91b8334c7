/*
 * Tests the Desp formula, which reads a scale from a dynamic stock-ratio row keyed by investor,
 * investee and change type. The base cube is extended with an InternalCompany dimension, an
 * investor member, a change type and one ratio row before a service is built. The ratio is then
 * asked for, first for a known investor and then for one that is not seeded.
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

class DEspCalculateTest {

    @Test
    void dynamicScaleOfTheChangeTypeIsRead() {
        // Each replace relies on its anchor text ("'bcm_dimension':[" or
        // "'bcm_entitymembertree':[") being present in the cube JSON, and inserts the new rows
        // ahead of that array's existing ones. The ratio row's scenario, year, period and merge
        // ids point at members of the base cube.
        Fixture.seed(FormulaData.cube().replace("'bcm_dimension':[",
                "'bcm_dimension':[{'id':17,'number':'InternalCompany','shortnumber':'IC','model':1,'membermodel':'bcm_icmembertree','issysdimension':'1','dseq':8},")
                .replace("'bcm_entitymembertree':[", "'bcm_icmembertree':[{'id':140,'number':'E1','name':'E1','model':1,'dimension':17,'longnumber':'E1','isleaf':'1'}],"
                        + "'bcm_invchangetype':[{'id':150,'number':'CT01','name':'Buy','model':1}],"
                        + "'bcm_dynamicstockratio':[{'id':310,'model':1,'scenario':104,'year':102,'period':103,'merge':100,'shareholder':140,"
                        + "'investeecompany':130,'invchangetype':150,'level':2,'status':'0','confirmopenscale':30,'confirmchangescale':15,'confirmsharescale':45}],"
                        + "'bcm_entitymembertree':[{'id':130,'number':'E2','name':'E2','model':1,'dimension':10,'longnumber':'E2','isleaf':'1'},"));
        CalculateService cs = new CalculateService(new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"));
        // The expected 0.45 is 45 read as a percentage. Both the row's confirmsharescale (45) and
        // the sum of its open and change scales (30 + 15) give 45, so this case cannot tell which
        // of them the function reads.
        assertEquals(0, new BigDecimal("0.45").compareTo((BigDecimal) cs.calculate("Desp(\"CT01\",\"ConfirmEndScale\",\"Actual\",\"FY2024\",\"M01\",\"E1\",\"E2\")")));
        // E9 is not seeded as an investor. calculate does not throw here; it returns the error as
        // its result value.
        assertTrue(cs.calculate("Desp(\"CT01\",\"ConfirmEndScale\",\"Actual\",\"FY2024\",\"M01\",\"E9\",\"E2\")") instanceof Exception);
    }
}
