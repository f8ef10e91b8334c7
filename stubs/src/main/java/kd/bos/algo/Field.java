// Stands in for the host platform: a named field of a DataSet.
package kd.bos.algo;

public class Field {

    private final String name;
    private final int sqlType;

    public Field(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    /** The field's java.sql.Types code. */
    public int sqlType() {
        return sqlType;
    }
}
