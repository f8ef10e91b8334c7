package kd.fi.bcm.spread.formula.util;

import java.io.Serializable;

import kd.fi.bcm.spread.formula.expr.AreaExpr;

/**
 * A range given as a formula parameter (e.g. A1:B3): its top-left and bottom-right cells.
 */
public class AreaReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AreaExpr area;

    public AreaReference(AreaExpr area) {
        this.area = area;
    }

    /** The top-left cell, then the bottom-right cell. */
    public CellReference[] getCells() {
        return new CellReference[]{new CellReference(area.getStart_row(), area.getStart_col()),
                new CellReference(area.getEnd_row(), area.getEnd_col())};
    }

    @Override
    public String toString() {
        return area.toString();
    }
}
