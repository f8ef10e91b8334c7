/*
 * Collects rows in the order they are added and exposes them as an IDataSet. addRow only accepts
 * StdMdRow. Iteration, size and toString all come straight from the backing list.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * Rows read from the middle library, in order.
 */
public class StdMdDataSet implements IDataSet<IRow> {

    /**
     * Starts with room for 16 rows and grows as rows are added. Duplicates are kept, so getSize
     * counts every addRow call.
     */
    private final List<IRow> rows = new ArrayList<>(16);

    public void addRow(StdMdRow row) {
        rows.add(row);
    }

    public int getSize() {
        return rows.size();
    }

    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
