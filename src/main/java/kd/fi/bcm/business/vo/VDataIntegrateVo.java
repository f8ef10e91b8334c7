/*
 * Column that carries a list of filter vos; formula conditions write it like a plain column.
 */
package kd.fi.bcm.business.vo;

import java.util.List;

public class VDataIntegrateVo extends VDataRowVo {
    private List<VDataFilterVo> filters;

    public List<VDataFilterVo> getFilters() {
        return filters;
    }

    public void setFilters(List<VDataFilterVo> filters) {
        this.filters = filters;
    }
}
