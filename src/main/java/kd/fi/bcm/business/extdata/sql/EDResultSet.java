package kd.fi.bcm.business.extdata.sql;

/**
 * The rows of a query of extended data with their columns, read one after another with {@link #next()}.
 */
public class EDResultSet implements AutoCloseable {

    private final EDResultSetMetaData metaData;
    private EDRow[] rows;
    private int cursor = -1;

    public EDResultSet(EDResultSetMetaData metaData, EDRow[] rows) {
        this.metaData = metaData;
        this.rows = rows;
    }

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    public EDRow[] getRows() {
        return rows;
    }

    public boolean next() {
        if (cursor + 1 < rows.length) {
            cursor++;
            return true;
        }
        return false;
    }

    public void beforeFirst() {
        cursor = -1;
    }

    /** The current row. */
    public EDRow getRow() {
        return rows[cursor];
    }

    @Override
    public void close() {
        rows = new EDRow[0];
        cursor = -1;
    }
}
