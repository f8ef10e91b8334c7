package kd.fi.bcm.common.enums;

/**
 * Way a shareholding changed, stored as its index.
 */
public enum ChangeEnum {

    /** 无变动 */
    NoChange("0"),
    /** 增加 */
    Increase("1"),
    /** 减少 */
    Decrease("2"),
    /** 失效 */
    Disable("3");

    private final String index;

    ChangeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
