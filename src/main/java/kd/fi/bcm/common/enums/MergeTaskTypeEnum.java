/*
 * Codes the merge-console task kinds "1" to "5" with translated texts. The code string is what a
 * progress row stores. getText resolves the label in the current language each time it is called.
 */
package kd.fi.bcm.common.enums;

/**
 * Kind of merge-console task a progress row tracks ("tasktype" of bcm_mergeprogressentity).
 */
public enum MergeTaskTypeEnum {

    Calculate("1", new MultiLangEnumBridge("计算", "MergeTaskTypeEnum_0", "fi-bcm-business")),
    Convert("2", new MultiLangEnumBridge("折算", "MergeTaskTypeEnum_1", "fi-bcm-business")),
    Contribution("3", new MultiLangEnumBridge("贡献", "MergeTaskTypeEnum_2", "fi-bcm-business")),
    CheckUp("4", new MultiLangEnumBridge("校验", "MergeTaskTypeEnum_3", "fi-bcm-business")),
    OneKeyMerge("5", new MultiLangEnumBridge("一键合并", "MergeTaskTypeEnum_4", "fi-bcm-business"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    MergeTaskTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Stored codes are compared as strings; for example "1" is Calculate.
     */
    public String getCode() {
        return code;
    }

    public String getText() {
        return bridge.loadKDString();
    }
}
