package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * Rows of extended data as the input of a data set, their values in the order of the row meta's fields.
 */
public class ExtendDataCustomizedInput implements Input {

    private final List<EDRow> edRows;
    private final RowMeta rowMeta;

    public ExtendDataCustomizedInput(List<EDRow> edRows, RowMeta rowMeta) {
        this.edRows = edRows;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> getRows() {
        List<Object[]> rows = new ArrayList<>(edRows.size());
        for (EDRow row : edRows) {
            rows.add(row.getValues().toArray());
        }
        return rows;
    }
}
