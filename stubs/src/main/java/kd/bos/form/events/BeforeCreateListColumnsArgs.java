// Stands in for the host platform: the columns a list is about to make, which plugins may change.
package kd.bos.form.events;

import java.util.List;

public class BeforeCreateListColumnsArgs {

    private final List<Object> listColumns;

    public BeforeCreateListColumnsArgs(List<Object> listColumns) {
        this.listColumns = listColumns;
    }

    public List<Object> getListColumns() {
        return listColumns;
    }
}
