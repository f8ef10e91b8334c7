package kd.fi.bcm.business.bizstatus.model;

import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * One business-status query: the cells asked, the floating area of the report the cells belong to (if any), and
 * whether a status already decided for the whole page stops the later checks (stop code).
 */
public class BizStatusContext {

    private final QueryStatusCommandInfo queryCommandInfo;
    private BasePointInfo pointInfo;
    private boolean stopPreData;
    private int stopBizCode;

    public BizStatusContext(QueryStatusCommandInfo queryCommandInfo) {
        this.queryCommandInfo = queryCommandInfo;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryCommandInfo;
    }

    public BasePointInfo getPointInfo() {
        return pointInfo;
    }

    public void setPointInfo(BasePointInfo pointInfo) {
        this.pointInfo = pointInfo;
    }

    public boolean isStopPreData() {
        return stopPreData;
    }

    public int getStopBizCode() {
        return stopBizCode;
    }

    /** The status of the code holds for the whole page: the checks after it in the query types are not prepared. */
    public void stopAt(int bizCode) {
        this.stopPreData = true;
        this.stopBizCode = bizCode;
    }

    /** Whether the page's common dimensions include the dimension. */
    public boolean isCommonDimsIncludeDim(String dimNumber) {
        return queryCommandInfo.getCommonDims().containsKey(dimNumber);
    }
}
