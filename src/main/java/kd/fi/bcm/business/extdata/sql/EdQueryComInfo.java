package kd.fi.bcm.business.extdata.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import kd.bos.orm.query.QFilter;

/**
 * A query of extended data: the extended fields to read (extselects), the members each dimension is limited to
 * (dimFilter, several per dimension) and further field conditions (filter: a value or values a field is in).
 */
public class EdQueryComInfo extends EdComInfo {

    private static final long serialVersionUID = 1L;

    private String[] extselects = new String[0];
    private final Map<String, String[]> dimFilter = new LinkedHashMap<>(8);
    private final Map<String, Object> filter = new LinkedHashMap<>(8);
    private QFilter customFilter;
    private String[] dimselects = new String[0];
    private boolean needSum;

    public EdQueryComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    /** Adds a member the dimension may take. */
    public void addDimFilter(String dim, String member) {
        dimFilter.put(dim, ArrayUtils.add(dimFilter.getOrDefault(dim, new String[0]), member));
    }

    /** Adds members the dimension may take. */
    public void addDimFilter(String dim, String[] members) {
        dimFilter.put(dim, ArrayUtils.addAll(dimFilter.getOrDefault(dim, new String[0]), members));
    }

    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    /** Limits a field to a value, or to values given as an array or collection. */
    public void addFilter(String field, Object value) {
        filter.put(field, value);
    }

    public Map<String, Object> getFilter() {
        return filter;
    }

    /** A further condition on the rows. */
    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    /** The dimensions read. */
    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    /** Whether the rows are summed by the dimensions read. */
    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }
}
