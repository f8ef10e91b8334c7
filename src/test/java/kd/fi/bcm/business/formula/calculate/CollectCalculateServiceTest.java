/*
 * Checks the batch path of CollectCalculateService. addCollectCalculateExpress registers an
 * expression, and calculateCollect fetches its V_DATA part once. evalExpress then evaluates the
 * expression for one pack key and passes the collected value to the result handle, whose formula
 * value replaces the V_DATA term.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;

class CollectCalculateServiceTest {

    @Test
    void batchFormulasAreFetchedOnceAndHandedToTheResultHandlePerKey() {
        Fixture.seed(FormulaData.cube());
        CollectCalculateService service = new CollectCalculateService(new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"));
        // The V_DATA term (A2, 20) is collected in the batch, while the V term (A1, 100.5) is read
        // during evaluation.
        ExpressStatus st = service.addCollectCalculateExpress("V_DATA(\"CM\",\"CM01\",\"0\",\"E.E1,A.A2\",\"FMoney\")+V(\"A.A1\",\"BP.EIRpt\")");
        service.calculateCollect();
        // The single V_DATA term yields exactly one collected result.
        assertEquals(1, service.getCollectResultSet().size());

        List<Object> handed = new ArrayList<>();
        // The handle records what it receives and sets the formula to ten times that value.
        ICollectResultHandle handle = new ICollectResultHandle() {
            @Override
            public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
                handed.add(collects);
                formula.setValue(((BigDecimal) collects).multiply(BigDecimal.TEN));
            }

            @Override
            public void handle(IFormula formula, ICalContext ctx) {
            }
        };
        Object v = service.evalExpress(st, new PackKey(Collections.singletonList("E1"), Collections.singletonList("Entity")), handle);
        // 20 × 10 = 200 from the handle, plus 100.5 from V, gives 300.5.
        assertEquals(0, new BigDecimal("300.5").compareTo((BigDecimal) v));
        // The handle receives the raw V_DATA value of 20, before it is scaled.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) handed.get(0)));
    }
}
