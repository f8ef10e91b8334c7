/*
 * Checks X on the ExtData seed. A CommonFormulaModel whose conditions name data model DM1 and
 * field AMT, with the other dimensions fixed, is byte-serialized into the string argument of X.
 * The entity C1 comes from the CalContext. X returns the sum of the matching AMT values.
 */
package kd.fi.bcm.business.formula.calculate.chk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.extdata.ExtData;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class XCalculateTest {

    @Test
    void xIsTheSumOfTheColumnUnderTheAuditTrailTotal() {
        Fixture.seed(ExtData.data());
        CommonFormulaModel model = new CommonFormulaModel();
        // The conditions give the X expression, the data model and the field as separate entries.
        model.addCondition("extendsFormula", "X(DM1.AMT)");
        model.addCondition("extendsmodel", "DM1");
        model.addCondition("extendsfield", "AMT");
        model.addDim("Scenario", "MRpt");
        model.addDim("Year", "FY2024");
        model.addDim("Period", "M_M01");
        model.addDim("Process", "IRpt");
        model.addDim("Currency", "CNY");
        // The context uses model number M1, while the extended rows store show number SM1.
        CalculateService cs = new CalculateService(new CalContext("M1", "C1", "FY2024", "M_M01", "MRpt", "CNY"));
        // Rows 1001 (100) and 1002 (50) sum to 150, and rows 1003 and 1004 are left out; doubling
        // gives 300.
        Object v = cs.calculate("X(\"" + ObjectSerialUtil.toByteSerialized(model) + "\")*2");
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) v));
    }

    @Test
    void xWithAConditionOnAModelDimensionSumsItsMembersRowsOnly() {
        Fixture.seed(ExtData.data());
        CommonFormulaModel model = new CommonFormulaModel();
        model.addCondition("extendsFormula", "X(DM1.AMT)");
        model.addCondition("extendsmodel", "DM1");
        model.addCondition("extendsfield", "AMT");
        // The Tuple limits the Account dimension to A1, so only row 1001 remains and the sum is
        // 100.
        model.addCondition("extendsmdfieldvalue", new ArrayList<>(List.of(Tuple.create("extendsmodelaccount", "Account", "A1"))));
        model.addDim("Scenario", "MRpt");
        model.addDim("Year", "FY2024");
        model.addDim("Period", "M_M01");
        model.addDim("Process", "IRpt");
        model.addDim("Currency", "CNY");
        CalculateService cs = new CalculateService(new CalContext("M1", "C1", "FY2024", "M_M01", "MRpt", "CNY"));
        Object v = cs.calculate("X(\"" + ObjectSerialUtil.toByteSerialized(model) + "\")");
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) v));
    }
}
