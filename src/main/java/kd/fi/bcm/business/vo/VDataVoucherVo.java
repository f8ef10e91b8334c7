/*
 * Voucher column holding voucher property filters; formula conditions write it as number followed
 * by its condition.
 */
package kd.fi.bcm.business.vo;

import java.util.List;

public class VDataVoucherVo extends VDataRowVo {

    /**
     * 凭证属性过滤条件
     */
    private List<VDataFilterVo> filters;

    public List<VDataFilterVo> getFilters() {
        return filters;
    }

    public void setFilters(List<VDataFilterVo> filters) {
        this.filters = filters;
    }
}
