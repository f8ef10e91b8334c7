/*
 * Dimension column that also carries F7 member selections, which can replace its typed condition
 * when formula conditions are built.
 */
package kd.fi.bcm.business.vo;

import kd.fi.bcm.business.dimension.basedata.MultiF7Results;

public class VDataDimNodeVo extends VDataRowVo {
    private MultiF7Results multiF7Results;

    public MultiF7Results getMultiF7Results() {
        return multiF7Results;
    }

    public void setMultiF7Results(MultiF7Results multiF7Results) {
        this.multiF7Results = multiF7Results;
    }
}
