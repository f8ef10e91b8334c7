package kd.fi.bcm.common.db;

/**
 * Builds the text of an SQL statement for the relational database piece by piece.
 */
public class SQLBuilder4RDB {

    private final StringBuilder sql = new StringBuilder();

    public SQLBuilder4RDB append(String part) {
        sql.append(part);
        return this;
    }

    /** The statement built so far. */
    @Override
    public String toString() {
        return sql.toString();
    }
}
