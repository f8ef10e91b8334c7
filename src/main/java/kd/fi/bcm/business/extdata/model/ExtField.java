package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

/**
 * A field of the extended-data structure ({@code t_bcm_structofextend}) that an extension model uses.
 */
public class ExtField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;

    public ExtField(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
