/*
 * Exercises the spread formula handler on sheets built by hand. One test floats a template row
 * once per investment relation and checks the copied formulas and the stretched total. The other
 * tests compute the floated formulas and check both the values and the errors returned. Every
 * sheet sets startRow, startCol and spreadtype '2' on sheet 0 and is driven through a context for
 * model 1. The last test opens a formula log point, so a failing formula is written to the log
 * table.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.Fixture;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class InvestSpreadFormulaHandlerTest {

    /**
     * Seeds group G1 (12) with children C1 (13) and C2 (14), and internal company H1 (22).
     * calculated splices year, period and scenario members into this string right after the model
     * entry.
     */
    private static final String MODEL = "{'bcm_model': [{'id': 1, 'number': 'M1'}],"
            + " 'bcm_dimension': [{'id': 101, 'number': 'Entity', 'model': 1, 'membermodel': 'bcm_entitymembertree'},"
            + " {'id': 102, 'number': 'InternalCompany', 'model': 1, 'membermodel': 'bcm_icmembertree'}],"
            + " 'bcm_entitymembertree': [{'id': 11, 'number': 'Entity', 'model': 1, 'dimension': 101},"
            + " {'id': 12, 'number': 'G1', 'model': 1, 'dimension': 101, 'parent': 11},"
            + " {'id': 13, 'number': 'C1', 'model': 1, 'dimension': 101, 'parent': 12},"
            + " {'id': 14, 'number': 'C2', 'model': 1, 'dimension': 101, 'parent': 12}],"
            + " 'bcm_icmembertree': [{'id': 21, 'number': 'InternalCompany', 'model': 1, 'dimension': 102},"
            + " {'id': 22, 'number': 'H1', 'model': 1, 'dimension': 102, 'parent': 21}]}";

    @Test
    void autoFloatFormulaGivesEachRelationItsRowAndStretchesTheTotal() {
        Fixture.seed(MODEL);
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        sheet.putUserObject("spreadtype", "2");
        // Row 0 holds the account numbers A1 and A2 over columns F and G. Row 1 is the template
        // row to float, and row 2 holds a total over it.
        sheet.getCell(0, 5).setUserObject("number", "A1");
        sheet.getCell(0, 6).setUserObject("number", "A2");
        sheet.getCell(1, 6).setFormula("F2*2");
        sheet.getCell(2, 5).setFormula("SUM(F2:F2)");
        List<InvLimSheetHeadInfo> relas = new ArrayList<>();
        // Two relations from holder H1 inside G1, to investees 13 and 14. Both investee names are
        // passed blank.
        for (long invest : new long[]{13, 14}) {
            InvLimSheetHeadInfo head = new InvLimSheetHeadInfo("1", "1");
            head.setUnitOrg(12, "G1", "G1");
            head.setShareholder(22, "H1", "H1");
            head.setInvestedCompany(invest, "", "");
            relas.add(head);
        }

        // Floats for org 12 with type "2". The second relation needs a new row, so every row below
        // the template row moves down by one.
        new InvestSpreadFormulaHandler(new InvestFormulaContext(1L, 0L, 0L, 0L)).autoFloatFormula(sm, 12L, relas, "2");

        // The second relation lands in row 2, with its shareholder in column D and its investee in
        // column E. The investee shows as C2 even though its name was passed blank.
        assertEquals("H1", sheet.getCell(2, 3).getValue());
        assertEquals("C2", sheet.getCell(2, 4).getValue());
        // Row 1 keeps its formula unchanged, while the copy in row 2 has its reference moved down
        // one row, from F2 to F3.
        assertEquals("F2*2", InvestSpreadFormulaHandler.getCellFormula(sheet.getCell(1, 6)));
        assertEquals("F3*2", InvestSpreadFormulaHandler.getCellFormula(sheet.getCell(2, 6)));
        Cell total = sheet.getCell(3, 5);
        // The total moves from row 2 to row 3, and its range grows from F2:F2 to F2:F3 to cover
        // both relation rows.
        assertEquals("SUM(F2:F3)", InvestSpreadFormulaHandler.getCellFormula(total));
    }

    /**
     * Builds a sheet with two relation rows: F2 = 10, F3 = 15, G2 floated as F2*2 and G3 floated
     * as the given formula. Each formula is set both as the cell formula and under FLOAT_FORMULA.
     * The method then calculates for org 12 with process IRpt and adds any returned error texts to
     * errors.
     */
    private static SpreadManager calculated(String formula, List<String> errors) {
        Fixture.seed(MODEL.replace("'bcm_model': [{'id': 1, 'number': 'M1'}],", "'bcm_model': [{'id': 1, 'number': 'M1'}],"
                + " 'bcm_fymembertree': [{'id': 31, 'number': 'FY2024', 'model': 1}],"
                + " 'bcm_periodmembertree': [{'id': 41, 'number': 'M_M03', 'model': 1}],"
                + " 'bcm_scenemembertree': [{'id': 51, 'number': 'MRpt', 'model': 1}],"));
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        sheet.putUserObject("spreadtype", "2");
        sheet.putUserObject("inv_relation_count", 2);
        sheet.putUserObject(InvestSpreadFormulaHandler.NEWDATA, null);
        sheet.getCell(0, 6).setUserObject("number", "A2");
        sheet.getCell(1, 5).setValue(10);
        sheet.getCell(2, 5).setValue(15);
        sheet.getCell(1, 6).setUserObject(InvestSpreadFormulaHandler.FLOAT_FORMULA, "F2*2");
        sheet.getCell(2, 6).setUserObject(InvestSpreadFormulaHandler.FLOAT_FORMULA, formula);
        sheet.getCell(1, 6).setFormula("F2*2");
        sheet.getCell(2, 6).setFormula(formula);
        InvestFormulaContext ctx = new InvestFormulaContext(1L, 51L, 31L, 41L);
        // Also sets the executing org, 12, on the context.
        ctx.setExecuteOrgId(12L);
        errors.addAll(new InvestSpreadFormulaHandler(ctx).calculateSpreadManagerFormulas(12L, sm, new InvFormulaParam("IRpt")));
        return sm;
    }

    @Test
    void calculateSpreadManagerFormulasComputesTheFloatedFormulas() {
        List<String> errors = new ArrayList<>();
        Sheet sheet = calculated("F3*2+G2", errors).getBook().getSheet(0);

        assertEquals(0, errors.size(), errors.toString());
        // G2 = F2*2 = 10*2 = 20. compareTo ignores scale, so a value such as 20.00 also passes.
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(sheet.getCell(1, 6).getValue().toString())));
        // G3 = F3*2 + G2 = 15*2 + 20 = 50, which means G2 must already be computed when G3 is
        // evaluated.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(sheet.getCell(2, 6).getValue().toString())));
    }

    @Test
    void aFormulaErrorIsLoggedWhileALogPointIsOpen() {
        List<String> errors = new ArrayList<>();
        // The log point is opened before the calculation and removed right after, so only this
        // run's failure is logged.
        InvestFormulaLog.createLogPoint("1", 1L, 51L, 31L, 41L, 12L, 300L);
        calculated("NOSUCHFN(1)", errors);
        InvestFormulaLog.removeLogPoint();

        assertEquals(1, errors.size());
        // Exactly one log row: position G3, account A2 taken from row 0 of its column, and level
        // error.
        assertEquals("G3|A2|error", Fixture.rows("t_bcm_invformulalog").stream()
                .map(r -> r.get("fposition") + "|" + r.get("faccount") + "|" + r.get("flevel")).collect(Collectors.joining(",")));
    }
}
