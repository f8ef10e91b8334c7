/*
 * Holds the organization range used by QueryAdjustParam: a custom-range flag and a list of
 * id/integer pairs, both stored as given by the constructor or setters and serializable together
 * with the parent parameter.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.Pair;

public class QueryOrgRange implements Serializable {
    private static final long serialVersionUID = -6283249623288042220L;

    private boolean isCustom;


    /**
     * The list is returned and replaced by reference, with no copy or null check.
     */
    private List<Pair<Long, Integer>> rangeItems;

    public QueryOrgRange(boolean isCustom, List<Pair<Long, Integer>> rangeItems) {
        this.isCustom = isCustom;
        this.rangeItems = rangeItems;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public List<Pair<Long, Integer>> getRangeItems() {
        return rangeItems;
    }

    public void setRangeItems(List<Pair<Long, Integer>> rangeItems) {
        this.rangeItems = rangeItems;
    }
}
