/*
 * Checks how a parsed investment formula is walked into its final text. Each test parses a formula
 * string and walks it with a context for model 1 and a calc line. It then compares the text the
 * walk returns. Before every test, the seed registers one external function, MYEXT, and the
 * register is reloaded.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;

class InvestFormulaParseHelperTest {

    @BeforeEach
    void seed() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + " 'bcm_invpaperformregister': [{'id': 5, 'number': 'MYEXT', 'isenable': '1',"
                + " 'path': 'kd.fi.bcm.business.invest.sheet.formula.handler.TestExternalFormulaHandler'}]}");
        // The reload comes after the seed, so the register reflects the MYEXT row that was just
        // seeded.
        InvFormulaRegister.reloadRegister();
    }

    /**
     * Parses the formula, walks the tree with a context of model 1 and zero for its other three
     * ids, and returns the result as text.
     */
    private static String walk(String formula, InvCalcLine line) {
        return InvestFormulaParseHelper.walkExpress(new InvestFormulaContext(1L, 0L, 0L, 0L),
                InvestFormulaParseHelper.parseFormula(formula), line).toString();
    }

    @Test
    void walkExpressRoutesFunctionsToTheirHandlers() {
        InvCalcLine line = new InvCalcLine();
        line.setLaspPeriod4Esp("M_M02");
        // ESP takes the line's period where its fifth parameter is blank; a registered function runs its class
        assertEquals("ESP(\"D\",\"1\",\"\",\"\",\"M_M02\",\"\",\"\")+\"Test External Formula Success !\"",
                walk("ESP(\"D\",\"1\",\"\",\"\",\"\",\"\",\"\")+MYEXT(1)", line));
        // The lookup is passed lower-case myext, yet it finds the handler registered as MYEXT.
        assertEquals("TestExternalFormulaHandler", InvFormulaRegister.searchRegisteredHandler("myext").getClass().getSimpleName());
    }

    @Test
    void anEspWithoutSevenParametersBecomesAMessage() {
        // Quotes are stripped so that only the message text itself is compared.
        assertEquals("参数格式不满足要求", walk("ESP(\"D\")", new InvCalcLine()).replace("\"", "").replace("'", ""));
    }
}
