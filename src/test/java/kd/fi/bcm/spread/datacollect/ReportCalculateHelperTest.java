package kd.fi.bcm.spread.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.spread.domain.view.Sheet;

class ReportCalculateHelperTest {

    @Test
    void formulaCellsAreCalculatedOverTheCellsTheyReferTo() {
        Fixture.seed("{}");
        Sheet sheet = new Sheet();
        sheet.getCell(0, 0).setValue(new BigDecimal("1"));
        sheet.getCell(1, 0).setValue(new BigDecimal("2"));
        sheet.getCell(2, 0).setFormula("SUM(A1:A2)+MIN(A1:A2)");
        sheet.getCell(3, 0).setFormula("A3*10");
        sheet.getCell(4, 0).setFormula("FOO(A1)");
        List<String> errors = ReportCalculateHelper.calculateSheet(sheet, new CalContext("M1", "E1", "FY2024", "M01", "Actual", "CNY"), c -> true, null);
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) sheet.getCell(2, 0).getValue()));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) sheet.getCell(3, 0).getValue()));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("A5"));
    }
}
