package kd.fi.bcm.common.enums;

/**
 * Status of a currency conversion ("fstatus" of t_bcm_convertstatus).
 */
public enum ConvertStatusEnum {

    /** 已折算 */
    CONVERTED("1"),
    /** 数据已更新，需重新折算 */
    UPDATED("2");

    private final String index;

    ConvertStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
