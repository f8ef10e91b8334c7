package kd.fi.bcm.common.enums;

/**
 * Data source of a merge node ("mergedatasource"): the sum of individual reports, the default
 * "1", or consolidated data.
 */
public enum MergeDataSourceEnum {

    /** 报表直接相加 */
    SIRpt("1"),
    /** 合并抵销数 */
    CSTE("2");

    private final String index;

    MergeDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
