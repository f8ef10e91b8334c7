package kd.fi.bcm.business.vo;

/**
 * One filter of a property, voucher or integration row: the comparison sign and the value compared with.
 */
public class VDataFilterVo {

    /**
     * 比较符
     */
    private final String sign;

    /**
     * 比较值
     */
    private final String value;

    public VDataFilterVo(String sign, String value) {
        this.sign = sign;
        this.value = value;
    }

    public String getSign() {
        return sign;
    }

    public String getValue() {
        return value;
    }
}
