// Stands in for the host platform: from a date on, the value a slow-evolving member property takes.
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class DateValueSlowEvolvingPairMetadataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int date;
    private final String value;

    /** The date as yyyyMMdd (day 00: the month as a whole) and the value from that date on. */
    public DateValueSlowEvolvingPairMetadataItem(int date, String value) {
        this.date = date;
        this.value = value;
    }

    public int getDate() {
        return date;
    }

    public String getValue() {
        return value;
    }
}
