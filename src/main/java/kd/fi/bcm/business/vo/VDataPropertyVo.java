/*
 * Column targeting a property of a dimension, written in formula conditions as [number.property];
 * it also carries a list of filter vos.
 */
package kd.fi.bcm.business.vo;

import java.util.List;

public class VDataPropertyVo extends VDataRowVo {
    /**
     * 属性编码
     */
    private String property;

    private List<VDataFilterVo> filters;

    public List<VDataFilterVo> getFilters() {
        return filters;
    }

    public void setFilters(List<VDataFilterVo> filters) {
        this.filters = filters;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
