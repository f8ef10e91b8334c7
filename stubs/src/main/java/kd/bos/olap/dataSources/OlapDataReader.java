// Stands in for the host platform: reads the cells of a cube (table t_olap_cell) that a SelectCommandInfo names.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.host.Store;

/**
 * The rows of a query: one per combination of members of the selected dimensions, with each measure summed over
 * the cells that fall in it (cells outside a filter's members are left out). Row values are the members of the
 * dimensions in order, then the measures.
 */
public class OlapDataReader implements AutoCloseable {

    private final List<Object[]> rows = new ArrayList<>();
    private int index = -1;

    public OlapDataReader(OlapConnection connection, SelectCommandInfo select) {
        if (connection == null || connection.isClosed()) {
            throw new KDException("olap: the connection is closed");
        }
        List<String> dims = select.getDimensions();
        List<String> measures = select.getMeasures();
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        List<Object[]> cells = Store.query("SELECT fmembers, fmeasure, fvalue, ftext FROM t_olap_cell WHERE fcube = ? ORDER BY fid",
                connection.getCubeName()).rows;
        for (Object[] cell : cells) {
            int m = measures.indexOf((String) cell[1]);
            if (m < 0) {
                continue;
            }
            Map<String, String> members = new HashMap<>();
            for (String part : ((String) cell[0]).split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    members.put(part.substring(0, eq), part.substring(eq + 1));
                }
            }
            boolean in = true;
            for (DimensionFilterItem f : select.getFilters()) {
                if (!f.getValues().contains(members.get(f.getName()))) {
                    in = false;
                    break;
                }
            }
            if (!in) {
                continue;
            }
            List<String> key = new ArrayList<>(dims.size());
            dims.forEach(d -> key.add(members.get(d)));
            Object[] row = groups.computeIfAbsent(key, k -> {
                Object[] r = new Object[dims.size() + measures.size()];
                for (int i = 0; i < k.size(); i++) {
                    r[i] = k.get(i);
                }
                return r;
            });
            int at = dims.size() + m;
            Object value = cell[2] != null ? cell[2] : cell[3];
            if (value instanceof BigDecimal && row[at] instanceof BigDecimal) {
                row[at] = ((BigDecimal) row[at]).add((BigDecimal) value);
            } else if (value != null) {
                row[at] = value;
            }
        }
        for (Object[] row : groups.values()) {
            boolean allNull = true;
            for (int i = dims.size(); i < row.length; i++) {
                allNull &= row[i] == null;
            }
            if (select.isIncludeNull() || !allNull) {
                rows.add(row);
            }
        }
    }

    public boolean next() {
        return ++index < rows.size();
    }

    public Object getValue(int column) {
        return rows.get(index)[column];
    }

    @Override
    public void close() {
        rows.clear();
    }
}
