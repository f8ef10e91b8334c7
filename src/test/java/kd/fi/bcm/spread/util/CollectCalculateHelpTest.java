/*
 * Checks that canBatchCal accepts a formula whose V_DATA call is nested inside ROUND but rejects
 * one that uses V(...).
 */
package kd.fi.bcm.spread.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.model.AbstractFormula;

class CollectCalculateHelpTest {

    private static AbstractFormula formula(String text) {
        AbstractFormula f = new AbstractFormula();
        f.setFormulaStr(text);
        return f;
    }

    @Test
    void aNestedDataFormulaThatCannotBeBatchedStopsTheBatch() {
        Fixture.seed("{}");
        assertTrue(CollectCalculateHelp.canBatchCal(formula("=acct(\"1001\",\"@customer\",\"@\")+ROUND(V_DATA(\"CM\",\"CM01\",\"0\",\"A.A1\",\"FMoney\"),2)")));
        // The acct term is the same as above, so only the second term decides the result.
        assertFalse(CollectCalculateHelp.canBatchCal(formula("=acct(\"1001\",\"@customer\",\"@\")+V(\"A.A1\")")));
    }
}
