// Stands in for the host platform: the grid control that shows an entry collection of a form.
package kd.bos.form.control;

import kd.bos.entity.datamodel.EntryData;

public class EntryGrid extends Control {

    private final EntryData entryData;

    public EntryGrid(String key, EntryData entryData) {
        super(key);
        this.entryData = entryData;
    }

    /** The rows the grid shows. */
    public EntryData getEntryData() {
        return entryData;
    }
}
