/*
 * Holds four cell bounds fixed once in the constructor and read back through getters; nothing
 * orders them, so callers must pass each start at or before its end.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * A rectangle of sheet cells, bounds included: columns {@code x_start..x_end}, rows
 * {@code y_start..y_end}, all 0-based.
 */
public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int x_start;
    private final int y_start;
    private final int x_end;
    private final int y_end;

    /**
     * Arguments alternate column and row: new RangeModel(0, 2, 3, 5) covers columns 0 to 3 and
     * rows 2 to 5, four by four cells.
     */
    public RangeModel(int x_start, int y_start, int x_end, int y_end) {
        this.x_start = x_start;
        this.y_start = y_start;
        this.x_end = x_end;
        this.y_end = y_end;
    }

    public int getX_start() {
        return x_start;
    }

    public int getY_start() {
        return y_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_end() {
        return y_end;
    }
}
