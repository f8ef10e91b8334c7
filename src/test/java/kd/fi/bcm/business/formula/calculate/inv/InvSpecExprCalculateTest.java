/*
 * Tests Inv_SpecExpr, which resolves holder and investee placeholders against the first two
 * organisation arguments. It returns organisations, their currencies or whole dimension strings.
 * Entity E1 gets currency 105 and entity E2 is added before the expressions are evaluated.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.FormulaData;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

class InvSpecExprCalculateTest {

    @Test
    void holderAndInvesteeSignsResolveToOrganisationsAndCurrencies() {
        // The expected currency text CNY depends on the currency id 105 given to E1 here.
        Fixture.seed(FormulaData.cube().replace("'number':'E1','name':'E1','model':1,", "'number':'E1','name':'E1','model':1,'currency':105,")
                .replace("'bcm_entitymembertree':[", "'bcm_entitymembertree':[{'id':130,'number':'E2','name':'E2','model':1,'dimension':10,'longnumber':'E2','isleaf':'1'},"));
        CalContext ctx = new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY");
        // The scheme property is set on the context before the service is built from it.
        ctx.setProperty("cslscheme", 1L);
        CalculateService cs = new CalculateService(ctx);
        // & joins the two string results. $HOLDERORG resolves to the second argument, E1, and
        // HOLDERORGEC to E1's currency, giving "E1/CNY".
        assertEquals("E1/CNY", cs.calculate("Inv_SpecExpr(\"ORG\",\"E1\",\"E2\",\"E.$HOLDERORG\")&\"/\"&Inv_SpecExpr(\"CURRENCY\",\"E1\",\"E2\",\"C.$HOLDERORGEC\")"));
        // $INVESTORG resolves to the third argument, E2.
        assertEquals("E2", cs.calculate("Inv_SpecExpr(\"VORGPROCESS\",\"E1\",\"E2\",\"BP.EIRpt\",\"v1\",\"E.$INVESTORG\")"));
        // The entity currency of an adjustment dimension is the currency of the organisation the sign names.
        assertEquals("E.E1,C.CNY,BP.EIRpt,S.Actual,FY.FY2024,P.M01", cs.calculate("Inv_SpecExpr(\"JLDIM\",\"E1\",\"E2\",\"E.$HOLDERORG,C.EC,BP.EIRpt\")"));
    }
}
