package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

/**
 * A report template's grid, read from its spread JSON by {@link JsonSerializerUtil}: its sheets and
 * the grid's areas with the floating base points inside them:
 *
 * <pre>
 * {"areaManager": {"postionInfoSet": [{"areaRange": "A1:E10", "startPosition": "A1",
 *   "basePoints": [{"directHoriz": false, "dynaRange": "A3:E3", "basePointInnerLineInfo": [
 *     {"dimension": {"number": "Entity", "uqCode": "bcm_entitymembertree"}, "floated": true,
 *      "dynaMembScopes": [{"member": {"id": 11, "number": "Entity", "dimension": {...}}, "rangeId": 90, "custom": false}]}]}]}]}}
 * </pre>
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private AreaManager areaManager = new AreaManager();

    private Book book = new Book();

    public AreaManager getAreaManager() {
        return areaManager;
    }

    public void setAreaManager(AreaManager areaManager) {
        this.areaManager = areaManager == null ? new AreaManager() : areaManager;
    }

    /** The sheets of the grid ({"book": {"sheets": [..]}}, see {@link Sheet}). */
    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book == null ? new Book() : book;
    }
}
