package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The sorting of a query of extended data: its sorts, how each dimension is shown (its names sort then), the
 * consolidation scheme entities are ordered in, and the field and count of a top-N cut.
 */
public class ExtendSortInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<SortInfo> sortInfos = new ArrayList<>(4);
    private final Map<String, PositionInfo.FloatMemDisplayPattern> showType = new HashMap<>(4);
    private long cslschemeId;
    private String topField;
    private int topCount;

    public List<SortInfo> getSortInfos() {
        return sortInfos;
    }

    public Map<String, PositionInfo.FloatMemDisplayPattern> getShowType() {
        return showType;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public String getTopField() {
        return topField;
    }

    public int getTopCount() {
        return topCount;
    }

    public void setTop(String topField, int topCount) {
        this.topField = topField;
        this.topCount = topCount;
    }
}
