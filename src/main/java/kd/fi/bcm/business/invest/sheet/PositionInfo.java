package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Where the parts of a paper sheet lie. The sheet's start cell (user objects startRow, startCol) begins the head:
 * for a float-row paper the head line is row startRow (account cells after the head block) and each relation is a
 * row below it, its head block the headLength columns from startCol (relation type, dimensions, org, shareholder,
 * invested company); the template's one float line, holding the formulas, is row startRow + 1. A float-column
 * paper is the same turned over (rows and columns swapped). A float line index (flowcount) names a line across the
 * relations: a column of a float-row paper, a row of a float-column one.
 */
public class PositionInfo {

    private final boolean flowRow;
    private final int startRow;
    private final int startCol;
    private final int headLength;
    private int endRow;
    private int endCol;
    private int maxExtendFloatCount;
    private int maxInvFloatCount;

    public PositionInfo(Sheet sheet, boolean flowRow) {
        this.flowRow = flowRow;
        this.startRow = (Integer) sheet.getUserObject(InvPaperSheetIteratorService.START_ROW);
        this.startCol = (Integer) sheet.getUserObject(InvPaperSheetIteratorService.START_COL);
        this.headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
        this.endRow = sheet.getMaxRowCount();
        this.endCol = sheet.getMaxColumnCount();
    }

    /**
     * maxFloatCount: the last float line index (the sheet's extent across the relations); invFloatCount: the
     * number of relations (at least one line, the template's).
     */
    public void resetFloatCount(int maxFloatCount, int invFloatCount) {
        this.maxExtendFloatCount = maxFloatCount;
        this.maxInvFloatCount = Math.max(invFloatCount, 1);
    }

    public int startRow() {
        return startRow;
    }

    public int startCol() {
        return startCol;
    }

    public int endRow() {
        return endRow;
    }

    public int endCol() {
        return endCol;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    /** The template's float row of a float-row paper: the first relation. */
    public int formulaStartRow() {
        return startRow + 1;
    }

    /** The template's float column of a float-column paper. */
    public int formulaStartCol() {
        return startCol + 1;
    }

    public int maxInvFloatCount() {
        return maxInvFloatCount;
    }

    public int maxExtendFloatCount() {
        return maxExtendFloatCount;
    }

    /** The cells of float line flowcount across the relations; its first cell holds the template's formula. */
    public RangeModel getFloatFormulaRangeModel(int flowcount) {
        if (flowRow) {
            int first = startRow + 1;
            return new RangeModel(flowcount, first, flowcount, first + maxInvFloatCount - 1);
        }
        int first = startCol + 1;
        return new RangeModel(first, flowcount, first + maxInvFloatCount - 1, flowcount);
    }

    /** The cells of float line flowcount after the relations (totals below or right of them). */
    public RangeModel getNoFloatRangeModel(int flowcount) {
        if (flowRow) {
            return new RangeModel(flowcount, startRow + 1 + maxInvFloatCount, flowcount, endRow);
        }
        return new RangeModel(startCol + 1 + maxInvFloatCount, flowcount, endCol, flowcount);
    }

    /** The cells of float line flowcount before the relations (above or left of them, the head line included). */
    public RangeModel getNoFloatLeftRangeModel(int flowcount) {
        if (flowRow) {
            return new RangeModel(flowcount, 0, flowcount, startRow);
        }
        return new RangeModel(0, flowcount, startCol, flowcount);
    }

    /** Whether the cell is part of the head: the head line or a relation's head block. */
    public boolean isFixHeadarea(Cell cell) {
        int line = flowRow ? cell.getRow() : cell.getCol();
        int across = flowRow ? cell.getCol() : cell.getRow();
        int lineStart = flowRow ? startRow : startCol;
        int acrossStart = flowRow ? startCol : startRow;
        return line >= lineStart && across >= acrossStart
                && (line == lineStart || across < acrossStart + headLength);
    }
}
