/*
 * Supplies localized operation item labels for operation logs. Each constant holds only a bridge,
 * so the constant's name is its only stable identifier.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 操作日志中的操作项名称。
 */
public enum OpItemEnum {
    /**
     * The resource keys run OpItemEnum_0 to OpItemEnum_6 in declaration order, each paired with
     * its default Chinese text and the fi-bcm-business project.
     */
    ENABLE(new MultiLangEnumBridge("启用", "OpItemEnum_0", "fi-bcm-business")),
    DISABLE(new MultiLangEnumBridge("禁用", "OpItemEnum_1", "fi-bcm-business")),
    ISOPEN(new MultiLangEnumBridge("是否开启", "OpItemEnum_2", "fi-bcm-business")),
    ISSHOW(new MultiLangEnumBridge("是否显示", "OpItemEnum_3", "fi-bcm-business")),
    EXEC_CALCULATE(new MultiLangEnumBridge("执行计算", "OpItemEnum_4", "fi-bcm-business")),
    EXEC_CONVERT(new MultiLangEnumBridge("执行折算", "OpItemEnum_5", "fi-bcm-business")),
    EXEC_CONTRIBUTION(new MultiLangEnumBridge("执行贡献", "OpItemEnum_6", "fi-bcm-business"));

    private final MultiLangEnumBridge bridge;

    OpItemEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * 操作项名称（当前语言）。
     */
    public String getName() {
        // The label is loaded for the current language on each call.
        return bridge.loadKDString();
    }
}
