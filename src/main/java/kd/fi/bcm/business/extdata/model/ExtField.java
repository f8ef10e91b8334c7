package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

/**
 * A field of the extended-data structure ({@code t_bcm_structofextend}) that an extension model uses.
 */
public class ExtField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private String mapped;

    public ExtField(long id, String number) {
        this.id = id;
        this.number = number;
    }

    private String dataType;

    public ExtField(long id, String number, String mapped, String dataType) {
        this(id, number);
        this.mapped = mapped;
        this.dataType = dataType;
    }

    /** The data type of the field's values (the structure's datatype). */
    public String getDataType() {
        return dataType;
    }

    /** The column of the extended-data tables the field is stored in (fieldmapped). */
    public String getMapped() {
        return mapped;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
