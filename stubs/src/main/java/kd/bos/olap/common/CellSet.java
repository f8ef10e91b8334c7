// Stands in for the host platform: cells to save to (or read from) a cube: values by members and measure.
package kd.bos.olap.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * The members of a cell follow the dimensions given, in their order. A cell set with a null value empties that
 * cell's measure when saved.
 */
public class CellSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] dimensions;
    private final String[] measures;
    private final Map<String, Map<MembersKey, Object>> values = new LinkedHashMap<>();
    private boolean fromQuery;

    /** A cell's members and its value of one measure. */
    public static final class MetricEntry {
        private final MembersKey key;
        private final Object value;

        MetricEntry(MembersKey key, Object value) {
            this.key = key;
            this.value = value;
        }

        /** The cell's members (a MembersKey). */
        public Object getFirst() {
            return key;
        }

        /** The value. */
        public Object getSecond() {
            return value;
        }
    }

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions == null ? new String[0] : dimensions.clone();
        this.measures = measures == null ? new String[0] : measures.clone();
        for (String m : this.measures) {
            values.put(m, new LinkedHashMap<>());
        }
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    /** Whether the cells were read by a query (false: they are to be saved). */
    public boolean isFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    /** Sets the value of a cell's measure; the members follow the dimensions. A later set of a cell wins. */
    public void set(String[] members, String measure, Object value) {
        if (members == null || members.length != dimensions.length) {
            throw new KDException("olap: a cell needs one member for each of " + String.join(",", dimensions));
        }
        Map<MembersKey, Object> m = values.get(measure);
        if (m == null) {
            throw new KDException("olap: no measure " + measure + " in the cell set");
        }
        m.put(new MembersKey(members), value);
    }

    /** The cells of a measure with their values, in the order they were set. */
    public Iterator<MetricEntry> getMutableMetricEntries(String measure) {
        List<MetricEntry> out = new ArrayList<>();
        values.getOrDefault(measure, new LinkedHashMap<>()).forEach((k, v) -> out.add(new MetricEntry(k, v)));
        return out.iterator();
    }

    /** How many cells the set holds (of all measures). */
    public int getCount() {
        java.util.Set<MembersKey> cells = new java.util.HashSet<>();
        values.values().forEach(m -> cells.addAll(m.keySet()));
        return cells.size();
    }
}
