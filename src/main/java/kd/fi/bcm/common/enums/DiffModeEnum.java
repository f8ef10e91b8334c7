package kd.fi.bcm.common.enums;

/**
 * How a reconciliation difference is handled ("diffmode"). ABSBIG, ABSSMALL and MAPPINGBIG are the
 * old modes that the check-template upgrade folds into BIG or SMALL with a {@link DiffMethodEnum};
 * they are no longer offered.
 */
public enum DiffModeEnum {

    BIG(1, true, new MultiLangEnumBridge("差额放大方", "DiffModeEnum_0", "fi-bcm-business")),
    SMALL(2, true, new MultiLangEnumBridge("差额放小方", "DiffModeEnum_1", "fi-bcm-business")),
    MANUAL(3, true, new MultiLangEnumBridge("手工处理", "DiffModeEnum_2", "fi-bcm-business")),
    CUSTOM(4, true, new MultiLangEnumBridge("按差异项处理", "DiffModeEnum_3", "fi-bcm-business")),
    DIRECT(5, true, new MultiLangEnumBridge("直接合并", "DiffModeEnum_4", "fi-bcm-business")),
    ABSBIG(6, false, new MultiLangEnumBridge("差额绝对值放大方", "DiffModeEnum_5", "fi-bcm-business")),
    ABSSMALL(7, false, new MultiLangEnumBridge("差额绝对值放小方", "DiffModeEnum_6", "fi-bcm-business")),
    ZERO(8, true, new MultiLangEnumBridge("不处理差额", "DiffModeEnum_7", "fi-bcm-business")),
    DEBIT(9, true, new MultiLangEnumBridge("差额放借方", "DiffModeEnum_8", "fi-bcm-business")),
    CREDIT(10, true, new MultiLangEnumBridge("差额放贷方", "DiffModeEnum_9", "fi-bcm-business")),
    MAPPINGBIG(11, false, new MultiLangEnumBridge("按映射放大方", "DiffModeEnum_10", "fi-bcm-business"));

    private final int value;
    private final boolean visible;
    private final MultiLangEnumBridge bridge;

    DiffModeEnum(int value, boolean visible, MultiLangEnumBridge bridge) {
        this.value = value;
        this.visible = visible;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    /** False for the old modes that are no longer offered. */
    public boolean isVisible() {
        return visible;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
