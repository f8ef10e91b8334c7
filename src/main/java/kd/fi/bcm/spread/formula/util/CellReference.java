package kd.fi.bcm.spread.formula.util;

import java.io.Serializable;

/**
 * A cell position of a range: 0-based row and column.
 */
public class CellReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;

    private final int col;

    public CellReference(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
