package kd.fi.bcm.business.extdata.sql;

import kd.fi.bcm.spread.domain.view.builder.extend.ExtendSortInfo;
import java.util.List;
import java.math.BigDecimal;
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

    /** Adds two members the dimension may take. */
    public void addDimFilter(String dim, String member, String otherMember) {
        addDimFilter(dim, new String[]{member, otherMember});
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

    // Members below added by helper extdata (callers: ExtDataQueryService, ExtMultiOrgQueryService).
    private ExtendSortInfo sortInfo;
    private boolean useForOrgSave;
    private List<String> sumcols;
    private Map<String, BigDecimal> sumValue;
    private List<String> filterZeroFields;
    private boolean queryOriData;
    private boolean showWholeRowZero = true;
    private boolean multiOrg;
    private boolean dataUseInQuery;
    private boolean transDate;

    /** Replaces the members the dimensions are limited to. */
    public void setDimFilter(Map<String, String[]> dimFilter) {
        this.dimFilter.clear();
        this.dimFilter.putAll(dimFilter);
    }

    /** The sorting of the rows, null for none. */
    public ExtendSortInfo getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(ExtendSortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    /** Whether the rows are read to save an organization's data (summed over its direct children). */
    public boolean isUseForOrgSave() {
        return useForOrgSave;
    }

    public void setUseForOrgSave(boolean useForOrgSave) {
        this.useForOrgSave = useForOrgSave;
    }

    /** The fields whose totals over the rows are wanted (see getSumValue). */
    public List<String> getSumcols() {
        return sumcols;
    }

    public void setSumcols(List<String> sumcols) {
        this.sumcols = sumcols;
    }

    /** The totals of the sum fields, set by the query. */
    public Map<String, BigDecimal> getSumValue() {
        return sumValue;
    }

    public void setSumValue(Map<String, BigDecimal> sumValue) {
        this.sumValue = sumValue;
    }

    /** The fields a row must have a non-zero value in to be kept when whole-zero rows are hidden. */
    public List<String> getFilterZeroFields() {
        return filterZeroFields;
    }

    public void setFilterZeroFields(List<String> filterZeroFields) {
        this.filterZeroFields = filterZeroFields;
    }

    /** Whether the stored rows are read as they are, by the dimension filters alone. */
    public boolean isQueryOriData() {
        return queryOriData;
    }

    public void setQueryOriData(boolean queryOriData) {
        this.queryOriData = queryOriData;
    }

    /** Whether rows whose numeric fields are all zero are shown (the default). */
    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public void setShowWholeRowZero(boolean showWholeRowZero) {
        this.showWholeRowZero = showWholeRowZero;
    }

    /** Whether the query reads several organizations. */
    public boolean isMultiOrg() {
        return multiOrg;
    }

    public void setMultiOrg(boolean multiOrg) {
        this.multiOrg = multiOrg;
    }

    /** Whether the rows are read for a query view (not for editing). */
    public boolean isDataUseInQuery() {
        return dataUseInQuery;
    }

    public void setDataUseInQuery(boolean dataUseInQuery) {
        this.dataUseInQuery = dataUseInQuery;
    }

    /** Whether dates are given as OLE automation day numbers. */
    public boolean isTransDate() {
        return transDate;
    }

    public void setTransDate(boolean transDate) {
        this.transDate = transDate;
    }
}
