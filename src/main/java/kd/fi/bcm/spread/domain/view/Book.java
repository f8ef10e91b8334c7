package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a template grid, in order.
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheets = new ArrayList<>();

    public List<Sheet> getSheets() {
        return sheets;
    }

    public void setSheets(List<Sheet> list) {
        sheets.clear();
        if (list != null) {
            list.forEach(this::addSheet);
        }
    }

    public void addSheet(Sheet sheet) {
        sheet.setBook(this);
        sheets.add(sheet);
    }

    /** Links the sheets back to the book after Java deserialisation. */
    private Object readResolve() {
        sheets.forEach(s -> s.setBook(this));
        return this;
    }

    /** The sheet at the index; a book without sheets gets an empty first sheet. */
    public Sheet getSheet(int index) {
        if (sheets.isEmpty() && index == 0) {
            addSheet(new Sheet());
        }
        return sheets.get(index);
    }
}
