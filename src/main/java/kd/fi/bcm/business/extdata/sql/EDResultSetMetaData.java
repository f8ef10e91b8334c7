package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a result of extended data, in their order: dimensions and extended fields by number.
 */
public class EDResultSetMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<EDColumn> colMetaDatas = new ArrayList<>(16);

    public void addColumnMeta(String mdName) {
        colMetaDatas.add(new EDColumn(mdName, null, null));
    }

    public List<EDColumn> getColMetaDatas() {
        return colMetaDatas;
    }

    /** The position of a column, -1 when the result has no such column. */
    public int indexOf(String mdName) {
        for (int i = 0; i < colMetaDatas.size(); i++) {
            if (colMetaDatas.get(i).getMdName().equals(mdName)) {
                return i;
            }
        }
        return -1;
    }
}
