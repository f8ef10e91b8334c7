/*
 * Keeps one group's mapping rows in the order they are added and hands them out through iterator,
 * which runs over the live list.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group of combined mapping rows of a scheme (bcm_isgroupmap rows of one group).
 */
public class MappedGroup implements Iterable<MappedRow>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the group is built with the no-argument constructor.
     */
    private String number;
    private final List<MappedRow> rows = new ArrayList<>(8);

    public MappedGroup() {
    }

    public MappedGroup(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void addMappedRow(MappedRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<MappedRow> iterator() {
        return rows.iterator();
    }
}
