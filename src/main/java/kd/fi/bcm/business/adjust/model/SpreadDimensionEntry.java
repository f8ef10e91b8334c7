package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * A dimension laid out on the lines of an adjustment template: each line names its own member in
 * it.
 */
public class SpreadDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private final int seq;

    public SpreadDimensionEntry(Dimension dimension, int seq) {
        this.dimension = dimension;
        this.seq = seq;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public int getSeq() {
        return seq;
    }
}
