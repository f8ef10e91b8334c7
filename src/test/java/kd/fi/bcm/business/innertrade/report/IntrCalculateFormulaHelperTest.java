/*
 * Tests that IntrCalculateFormulaHelper rewrites field formulas for an inner-trade merge and
 * groups them by sequence. Context values fill the scenario, year and period arguments, and
 * placeholders mark the row, shareholder and investee. The extension model and check field feed
 * the Dvb lookup key.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.innertrade.model.IntrCheckParam;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.mergecontrol.MergeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

class IntrCalculateFormulaHelperTest {

    @Test
    void formulasGetTheVersionAndRowPlaceholdersAndAreGroupedBySequence() throws Exception {
        MergeModel.seed("");
        // The parameter values are: model (1, M1), template 500, entity (12, P1, Entity!P1),
        // scenario S1, year FY2024, period M01 and currency CNY.
        IntrMergeParam param = new IntrMergeParam(Pair.onePair(1L, "M1"), 500L, new Tuple<>(12L, "P1", "Entity!P1"), Pair.onePair(51L, "S1"),
                Pair.onePair(61L, "FY2024"), Pair.onePair(71L, "M01"), Pair.onePair(32L, "CNY"));
        // F1 has sequence 2 and is listed first, and F2 has sequence 1. The order of the result is
        // therefore not an echo of the input order.
        IntrMergeContext context = new IntrMergeContext(param, Arrays.asList(
                new IntrField(1L, "F1", "Esp(\"A\",\"B\",\"\",\"CurrentYear\",\"CurrentPeriod\",\"x\",\"y\")+1", 2),
                new IntrField(2L, "F2", "Dvb(\"INTR_002\")*Pn(\"A100\")", 1)));
        context.setIntrCheckParam(new IntrCheckParam("AMT"));
        // EXT1 and the check field AMT from the previous line combine into the key "EXT1@AMT" in
        // Dvb.
        context.setBuyerExtModel(Pair.onePair(9L, "EXT1"));

        Map<Integer, List<IntrField>> bySeq = IntrCalculateFormulaHelper.handleFormula(context);

        // The sequence keys come out ascending, 1 then 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(bySeq.keySet().toArray()));
        // Dvb gains the extension-model@field key and the row placeholder; Pn gains only the row
        // placeholder.
        assertEquals("Dvb(\"INTR_002\",\"EXT1@AMT\",\"####ROW_KEY####\")*Pn(\"A100\",\"####ROW_KEY####\")", bySeq.get(1).get(0).getFormula());
        // The empty scenario, CurrentYear and CurrentPeriod arguments become S1, FY2024 and M01.
        // The last two arguments are replaced by the shareholder and investee placeholders.
        assertEquals("Esp(\"A\",\"B\",\"S1\",\"FY2024\",\"M01\",\"####SHAREHOLDER####\",\"####INVEST####\")+1", bySeq.get(2).get(0).getFormula());
    }
}
