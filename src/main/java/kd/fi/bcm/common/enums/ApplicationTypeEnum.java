package kd.fi.bcm.common.enums;

/**
 * Application a model belongs to: consolidation (CM) or financial report (RPT). The index is the
 * model's "reporttype" code; the app number names the application.
 */
public enum ApplicationTypeEnum {

    /** 合并 */
    CM("1", "cm"),
    /** 报表 */
    RPT("2", "rpt");

    private final String oIndex;
    private final String appnum;

    ApplicationTypeEnum(String oIndex, String appnum) {
        this.oIndex = oIndex;
        this.appnum = appnum;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getAppnum() {
        return appnum;
    }

    /**
     * The application of a "reporttype" code, or null for an unknown code.
     */
    public static ApplicationTypeEnum getEnumByIndex(String index) {
        for (ApplicationTypeEnum value : values()) {
            if (value.oIndex.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
