package kd.fi.bcm.common.enums;

/**
 * Status of an adjustment or elimination head ("status" of bcm_rptadjust). The given SQL stamps
 * the reviewer for '3' (audited) and the submitter for '3' and '4' (submitted).
 */
public enum RptAdjustStatusEnum {

    TEMPSAVE("1", new MultiLangEnumBridge("暂存", "RptAdjustStatusEnum_0", "fi-bcm-business")),
    SAVE("2", new MultiLangEnumBridge("保存", "RptAdjustStatusEnum_1", "fi-bcm-business")),
    AUDIT("3", new MultiLangEnumBridge("已审核", "RptAdjustStatusEnum_2", "fi-bcm-business")),
    SUBMIT("4", new MultiLangEnumBridge("已提交", "RptAdjustStatusEnum_3", "fi-bcm-business")),
    BACK("5", new MultiLangEnumBridge("已打回", "RptAdjustStatusEnum_4", "fi-bcm-business"));

    private final String status;
    private final MultiLangEnumBridge bridge;

    RptAdjustStatusEnum(String status, MultiLangEnumBridge bridge) {
        this.status = status;
        this.bridge = bridge;
    }

    public String status() {
        return status;
    }

    public String text() {
        return bridge.loadKDString();
    }

    /**
     * The status with this code, or null for an unknown code.
     */
    public static RptAdjustStatusEnum getStatusEnumBy(String status) {
        for (RptAdjustStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
