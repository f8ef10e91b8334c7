/*
 * Checks that walkExpress inlines cell references: a value cell goes in as its value, a formula
 * cell goes in parenthesised once its own references are resolved, and a loop between cells yields
 * the circular-reference message instead of an expression.
 */
package kd.fi.bcm.business.adjust.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;

class AdjustFormulaParseHelperTest {

    @Test
    void cellReferencesAreReplacedByTheirValuesOrFormulasAndCirclesAreRefused() {
        Fixture.seed("{'bcm_model': [{'id': 1, 'number': 'M1'}]}");
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.getCell(0, 1, true).setValue(30);
        sheet.getCell(0, 2, true).setFormula("B1+1");
        sheet.getCell(0, 3, true).setFormula("E1");
        sheet.getCell(0, 4, true).setFormula("D1");
        CalcLine line = new CalcLine();
        line.setSpreadManager(sm);
        line.setRow(0);
        line.setCol(0);
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 0L, 0L, 0L);

        // C1 holds B1+1 and B1 holds 30, so C1*2 becomes (30+1)*2.
        assertEquals("(30+1)*2", AdjustFormulaParseHelper.walkExpress(ctx, ExcelFormulaPaserHelper.parse("C1*2"), line).toString());
        // D1 refers to E1, and E1 refers back to D1.
        assertEquals("单元格存在循环引用，请检查公式。", AdjustFormulaParseHelper.walkExpress(ctx, ExcelFormulaPaserHelper.parse("D1"), line).toString());
    }
}
