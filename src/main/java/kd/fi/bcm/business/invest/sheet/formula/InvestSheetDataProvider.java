package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The cells of the paper sheet being calculated, as values a formula reads by position (e.g. "D5").
 */
public class InvestSheetDataProvider implements IExternalDataProvider {

    private final Sheet sheet;

    public InvestSheetDataProvider(Sheet sheet) {
        this.sheet = sheet;
    }

    /**
     * The value of the cell at the position: zero for a missing or empty cell, the number for a numeric value
     * (or numeric text), else the text.
     */
    public Object get(String pos) {
        Point p = ExcelUtils.pos2Point(pos);
        Cell cell = sheet.getCell(p.y, p.x, false);
        Object value = cell == null ? null : cell.getValue();
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return value.toString();
        }
    }
}
