package kd.fi.bcm.common.enums;

/**
 * Role of a row in a linkage mapping ("linkagetype").
 */
public enum LinkageTypeEnum {

    /** 源 */
    SOURCE("1");

    private final String index;

    LinkageTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
