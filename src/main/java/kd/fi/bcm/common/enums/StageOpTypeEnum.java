package kd.fi.bcm.common.enums;

/**
 * Merge-flow operation ("stageoptype", a flow task's "action"). Commit and approval also become the
 * record's flow status: "C" submitted, "B" in process (approved at a step before commit).
 */
public enum StageOpTypeEnum {

    COMMIT("C", new MultiLangEnumBridge("提交", "StageOpTypeEnum_0", "fi-bcm-business")),
    APPR("B", new MultiLangEnumBridge("审批", "StageOpTypeEnum_1", "fi-bcm-business")),
    BACK("R", new MultiLangEnumBridge("打回", "StageOpTypeEnum_2", "fi-bcm-business"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    StageOpTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return bridge.loadKDString();
    }

    /**
     * The operation with this code, or null for an unknown code.
     */
    public static StageOpTypeEnum getEnumByCode(String code) {
        for (StageOpTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
