package kd.fi.bcm.business.integrationnew.provider.my2eas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;

/**
 * Cells read from this module's cube: one row per cell, its members by dimension number and its amount.
 */
public class BCMDataSet implements IDataSet<IRow> {

    private final List<IRow> rows = new ArrayList<>(16);

    public void addRow(StdMdRow row) {
        rows.add(row);
    }

    public int size() {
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
