package kd.fi.bcm.common.enums;

/**
 * Origin of an adjustment or elimination head ("entrysource" of bcm_rptadjust): a plain source
 * entry ("0", what generated entries store), a shared copy, or the linkage entry of either.
 */
public enum ElimHeaderSourceEnum {

    /** 源分录 */
    SOURCE("0"),
    /** 共享分录 */
    SHARE("1"),
    /** 源分录的联动分录 */
    SOURCE_LINKAGE("2"),
    /** 共享分录的联动分录 */
    SHARE_LINKAGE("3");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
