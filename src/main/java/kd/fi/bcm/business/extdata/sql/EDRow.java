package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of extended data: its record ids and its values in the order of the result's columns.
 */
public class EDRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EDResultSetMetaData metaData;
    private final List<Object> values = new ArrayList<>(16);
    private long pkId;
    private String spkId;

    public EDRow(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public void addValue(Object value) {
        values.add(value);
    }

    public List<Object> getValues() {
        return values;
    }

    /** The value of a column by number, null when the row has none. */
    public Object getOriginalValue(String mdName) {
        int index = metaData.indexOf(mdName);
        return index < 0 || index >= values.size() ? null : values.get(index);
    }

    public String getString(String mdName) {
        Object value = getOriginalValue(mdName);
        return value == null ? null : value.toString();
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getSpkId() {
        return spkId;
    }

    public void setSpkId(String spkId) {
        this.spkId = spkId;
    }
}
