package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/**
 * How extended data is sorted by one dimension or field: the field, the kind of sort and its priority among the
 * sorts (lower first).
 */
public class SortInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** By the members' stored order, or by value ascending or descending. */
    public enum SortType {
        MEMB, ASC, DESC
    }

    private final String sortField;
    private final SortType sortType;
    private final int sortpriority;

    public SortInfo(String sortField, SortType sortType, int sortpriority) {
        this.sortField = sortField;
        this.sortType = sortType;
        this.sortpriority = sortpriority;
    }

    public String getSortField() {
        return sortField;
    }

    public SortType getSortType() {
        return sortType;
    }

    public int getSortpriority() {
        return sortpriority;
    }
}
