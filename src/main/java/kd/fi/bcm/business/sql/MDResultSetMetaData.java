package kd.fi.bcm.business.sql;

import java.util.List;

/**
 * The columns of a cube query's result: the selected dimensions in order, then the measures.
 */
public class MDResultSetMetaData {

    private final List<String> columns;

    public MDResultSetMetaData(List<String> columns) {
        this.columns = columns;
    }

    /** The 0-based column of the dimension or measure, -1 when the result has none. */
    public int getColIndex(String name) {
        return columns.indexOf(name);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int index) {
        return columns.get(index);
    }
}
