package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;

/**
 * The data range a rule works on: per dimension the member numbers it is limited to, e.g. Entity -> [C1],
 * Account -> [A001, A002]. Dimensions not named are open.
 */
public class ScopeInfo {

    private final List<DimensionFilterItem> filters = new ArrayList<>(16);

    /** Limits a dimension to the given members; a dimension given again is replaced. */
    public ScopeInfo addFilter(String dimNumber, List<String> members) {
        filters.removeIf(f -> f.getName().equals(dimNumber));
        filters.add(new DimensionFilterItem(dimNumber, members));
        return this;
    }

    public Collection<DimensionFilterItem> getFilters() {
        return filters;
    }
}
