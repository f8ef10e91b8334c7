package kd.fi.bcm.common.enums;

/**
 * How a conversion formula handles the change-type (movement) of an amount, stored as its index.
 */
public enum ChangewayEnum {

    /** 不处理 */
    NONE("0"),
    /** 本期发生 */
    THIS("1"),
    /** 生成 */
    CREATE("2"),
    /** 按科目 */
    ACCOUNT("3"),
    /** 年初结转 */
    EARLYYEARTURN("4");

    private final String index;

    ChangewayEnum(String index) {
        this.index = index;
    }

    /**
     * The change way with this index, or null for an unknown index.
     */
    public static ChangewayEnum getChangewayEnumByIndex(String index) {
        for (ChangewayEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
