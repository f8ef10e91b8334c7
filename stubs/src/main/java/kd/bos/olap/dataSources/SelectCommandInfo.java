// Stands in for the host platform: a cube query - the dimensions to read, the members each dimension is limited to, the measures.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class SelectCommandInfo {

    private final List<String> dimensions = new ArrayList<>();
    private final List<DimensionFilterItem> filters = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private boolean includeNull = true;

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<DimensionFilterItem> getFilters() {
        return filters;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }
}
