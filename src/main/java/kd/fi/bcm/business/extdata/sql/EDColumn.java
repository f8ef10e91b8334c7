package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;

/**
 * One value of an extended-data row: the field (mdName, a dimension or extended field number), its data type and
 * the value; id is the stored row's id once known.
 */
public class EDColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mdName;
    private final String dataType;
    private final Object value;
    private Long id;

    public EDColumn(String mdName, String dataType, Object value) {
        this.mdName = mdName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getMdName() {
        return mdName;
    }

    public String getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return mdName + "=" + value;
    }
}
