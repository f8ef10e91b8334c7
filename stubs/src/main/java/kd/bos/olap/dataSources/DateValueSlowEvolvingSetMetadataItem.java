// Stands in for the host platform: the values a member property takes over time (before the first date: the initial value).
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DateValueSlowEvolvingSetMetadataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dateModel;
    private String initValue;
    private final List<DateValueSlowEvolvingPairMetadataItem> items = new ArrayList<>();

    /** The cube function that gives the date of a cell ("bcmGetDate"). */
    public String getDateModel() {
        return dateModel;
    }

    public void setDateModel(String dateModel) {
        this.dateModel = dateModel;
    }

    public String getInitValue() {
        return initValue;
    }

    public void setInitValue(String initValue) {
        this.initValue = initValue;
    }

    /** The date/value pairs; the list may be added to. */
    public List<DateValueSlowEvolvingPairMetadataItem> getItems() {
        return items;
    }
}
