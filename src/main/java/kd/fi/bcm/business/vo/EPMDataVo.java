package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * A data model of EPM data management, as its service returns it: the fields it holds.
 */
public class EPMDataVo {

    /**
     * 字段明细
     */
    private List<EPMDataDetailVo> details = new ArrayList<>();

    public List<EPMDataDetailVo> getDetails() {
        return details;
    }

    public void setDetails(List<EPMDataDetailVo> details) {
        this.details = details == null ? new ArrayList<>() : details;
    }
}
