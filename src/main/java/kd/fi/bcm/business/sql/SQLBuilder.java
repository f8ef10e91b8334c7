package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query of a cube: the dimensions to read (in order), the members each dimension is limited to and
 * the measures. {@link kd.fi.bcm.business.serviceHelper.OlapServiceHelper#queryData} runs it.
 */
public class SQLBuilder {

    private final String cubeNumber;
    private final List<String> selectFields = new ArrayList<>(16);
    private final Map<String, Set<String>> filters = new LinkedHashMap<>(16);
    private final List<String> measures = new ArrayList<>(2);
    private boolean includeNull = true;
    private boolean excludeDynaData = true;

    public SQLBuilder(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void addSelectField(String... dims) {
        for (String d : dims) {
            if (!selectFields.contains(d)) {
                selectFields.add(d);
            }
        }
    }

    /** Limits the dimension to these members; a second call for the same dimension adds members. */
    public void addFilter(String dim, String... members) {
        filters.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(Arrays.asList(members));
    }

    public void addMeasures(String... fields) {
        for (String m : fields) {
            if (!measures.contains(m)) {
                measures.add(m);
            }
        }
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public Map<String, Set<String>> getFilters() {
        return filters;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    /** Whether rows whose measures are all empty are returned. */
    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }
}
