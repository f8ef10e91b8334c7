// Stands in for the host platform: a source of rows a DataSet is made from.
package kd.bos.algo;

import java.util.List;

public interface Input {

    RowMeta getRowMeta();

    /** The rows, their values in the order of the row meta's fields. */
    List<Object[]> getRows();
}
