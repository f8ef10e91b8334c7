/*
 * Numbers the ways a reconciliation difference is placed, 0 to 4, each with a translated label.
 * The int value is what gets stored, and here it happens to equal the declaration order.
 */
package kd.fi.bcm.common.enums;

/**
 * How a reconciliation difference is placed ("diffmethod"); paired with a {@link DiffModeEnum} as
 * "mode.method", e.g. "1.2".
 */
public enum DiffMethodEnum {

    EMPTY(0, new MultiLangEnumBridge("无", "DiffMethodEnum_0", "fi-bcm-business")),
    DIFFITEM(1, new MultiLangEnumBridge("差异科目", "DiffMethodEnum_1", "fi-bcm-business")),
    MAXLINE(2, new MultiLangEnumBridge("最大差异行", "DiffMethodEnum_2", "fi-bcm-business")),
    ORDERLINE(3, new MultiLangEnumBridge("最大顺位行", "DiffMethodEnum_3", "fi-bcm-business")),
    MAXMAPPING(4, new MultiLangEnumBridge("最大映射数", "DiffMethodEnum_4", "fi-bcm-business"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    DiffMethodEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    /**
     * The label is loaded in the current language on every call.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
