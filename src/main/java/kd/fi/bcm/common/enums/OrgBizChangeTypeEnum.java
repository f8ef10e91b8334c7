package kd.fi.bcm.common.enums;

/**
 * Preset investment change types; the code is the change type's number and the default sequence
 * is used when a default type has none.
 */
public enum OrgBizChangeTypeEnum {

    /** 新增 */
    initNewlyAdded("initNewlyAdded", 1);

    private final String code;
    private final int defaultDseq;

    OrgBizChangeTypeEnum(String code, int defaultDseq) {
        this.code = code;
        this.defaultDseq = defaultDseq;
    }

    public String getCode() {
        return code;
    }

    public int getDefaultDseq() {
        return defaultDseq;
    }

    /**
     * The preset change type with this number, or null.
     */
    public static OrgBizChangeTypeEnum getEnumByValue4Rule(String code) {
        for (OrgBizChangeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
