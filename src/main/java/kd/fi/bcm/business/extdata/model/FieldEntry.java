package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

/**
 * A field of an extension model (t_bcm_extmodelfield) by number, and whether its values must be unique.
 */
public class FieldEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final boolean uniqueCheck;

    public FieldEntry(String number, boolean uniqueCheck) {
        this.number = number;
        this.uniqueCheck = uniqueCheck;
    }

    public String getNumber() {
        return number;
    }

    public boolean getUniqueCheck() {
        return uniqueCheck;
    }
}
