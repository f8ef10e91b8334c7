package kd.fi.bcm.common.enums;

/**
 * Group type of an extended-data model ("grouptype"): common data lives in bcm_extenddata,
 * transaction data in bcm_extenddata_bus.
 */
public enum ExtendDimGroupType {

    /** 通用 */
    COMMON("1"),
    /** 交易 */
    TRANSACTION("2");

    private final String index;

    ExtendDimGroupType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
