/*
 * Holds the one operation-result status used in operation log text. Its name is translated again
 * through the bridge on each getName call.
 */
package kd.fi.bcm.common.enums.status;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 操作结果状态，用于拼接操作日志描述。
 */
public enum ResultStatusEnum {
    SUCCESS(new MultiLangEnumBridge("成功", "ResultStatusEnum_0", "fi-bcm-business"));

    private final MultiLangEnumBridge bridge;

    ResultStatusEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * 状态名称（当前语言）。
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
