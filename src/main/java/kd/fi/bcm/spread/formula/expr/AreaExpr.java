package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A rectangular range of a spread formula such as A1:C3, by its first and last cell references.
 */
public class AreaExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final ReferenceExpr start;

    private final ReferenceExpr end;

    public AreaExpr(ReferenceExpr start, ReferenceExpr end) {
        this.start = start;
        this.end = end;
    }

    /** The first cell as written (with its relative flags). */
    public ReferenceExpr getStart() {
        return start;
    }

    /** The last cell as written (with its relative flags). */
    public ReferenceExpr getEnd() {
        return end;
    }

    public int getStart_row() {
        return Math.min(start.row, end.row);
    }

    public int getEnd_row() {
        return Math.max(start.row, end.row);
    }

    public int getStart_col() {
        return Math.min(start.col, end.col);
    }

    public int getEnd_col() {
        return Math.max(start.col, end.col);
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        start.write(sb, format);
        sb.append(':');
        end.write(sb, format);
    }
}
