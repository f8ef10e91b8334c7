/*
 * Codes the status of a merge progress row: processing, success, and two stop states, "3" for a
 * termination under way and "4" for one that has finished.
 */
package kd.fi.bcm.common.enums;

/**
 * Status of a merge progress row ("fstatus" of bcm_mergeprogressentity).
 */
public enum ProgressStatusEnum {

    PROCESSING("1", new MultiLangEnumBridge("处理中", "ProgressStatusEnum_0", "fi-bcm-business")),
    SUCCESS("2", new MultiLangEnumBridge("成功", "ProgressStatusEnum_1", "fi-bcm-business")),
    TERMING("3", new MultiLangEnumBridge("终止中", "ProgressStatusEnum_2", "fi-bcm-business")),
    TERMINATION("4", new MultiLangEnumBridge("已终止", "ProgressStatusEnum_3", "fi-bcm-business"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    ProgressStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The text is resolved per call, so it follows the current language.
     */
    public String getText() {
        return bridge.loadKDString();
    }
}
