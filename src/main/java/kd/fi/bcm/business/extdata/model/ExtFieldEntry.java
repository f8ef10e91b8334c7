package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

/**
 * One row of an extension model's field list ({@code t_bcm_extmodelfield}): the field it takes, in its place.
 */
public class ExtFieldEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ExtField extField;
    private final int seq;

    public ExtFieldEntry(ExtField extField, int seq) {
        this.extField = extField;
        this.seq = seq;
    }

    public ExtField getExtField() {
        return extField;
    }

    public int getSeq() {
        return seq;
    }
}
