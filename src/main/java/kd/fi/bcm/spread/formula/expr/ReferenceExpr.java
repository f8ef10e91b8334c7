package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A cell reference of a spread formula such as B3 or $B$3: 0-based row and column, and whether each is
 * relative (no "$"), so that it moves when the formula is copied to another row or column.
 */
public class ReferenceExpr extends Expression {

    private static final long serialVersionUID = 1L;

    public int row;

    public int col;

    private boolean rowRel = true;

    private boolean colRel = true;

    public ReferenceExpr() {
    }

    public ReferenceExpr(int row, int col, boolean rowRel, boolean colRel) {
        this.row = row;
        this.col = col;
        this.rowRel = rowRel;
        this.colRel = colRel;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public boolean isRowRel() {
        return rowRel;
    }

    public boolean isColRel() {
        return colRel;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(colRel ? "" : "$").append(colName(col)).append(rowRel ? "" : "$").append(row + 1);
    }

    /** The letters of a 0-based column: 0 is A, 25 is Z, 26 is AA. */
    public static String colName(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            sb.insert(0, (char) ('A' + (n - 1) % 26));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }
}
