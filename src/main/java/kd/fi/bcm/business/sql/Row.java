package kd.fi.bcm.business.sql;

import java.math.BigDecimal;

/**
 * A row of a cube query's result: the member numbers of the selected dimensions, then the measures.
 */
public class Row {

    private final MDResultSetMetaData metaData;
    private final Object[] values;

    public Row(MDResultSetMetaData metaData, Object[] values) {
        this.metaData = metaData;
        this.values = values;
    }

    public Object getValue(int index) {
        return values[index];
    }

    public Object getValue(String name) {
        int i = metaData.getColIndex(name);
        return i < 0 ? null : values[i];
    }

    /** The member number of the dimension (or a measure's text); null when absent. */
    public String getString(String name) {
        Object v = getValue(name);
        return v == null ? null : v.toString();
    }

    /** The measure as a number; an empty measure is 0. */
    public BigDecimal getBigDecimal(String name) {
        Object v = getValue(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
