/*
 * Pairs each adjustment entry operation's key with a multi-language display name. Callers match on
 * the key, while the name is resolved through the bridge each time it is asked for.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 调整分录的操作类型：操作标识及其显示名称。
 */
public enum AdjustOperTypeEnum {
    /**
     * Each bridge holds the default Chinese text, a resource key and the shared fi-bcm-business
     * project; the keys run AdjustOperTypeEnum_0 to AdjustOperTypeEnum_7 in declaration order.
     */
    AUDITOPERATION("audit", new MultiLangEnumBridge("审核", "AdjustOperTypeEnum_0", "fi-bcm-business")),
    AUTOAUDITOPERATION("autoaudit", new MultiLangEnumBridge("自动审核", "AdjustOperTypeEnum_1", "fi-bcm-business")),
    BACKOPERATION("back", new MultiLangEnumBridge("打回", "AdjustOperTypeEnum_2", "fi-bcm-business")),
    CHARGEOPERATION("charge", new MultiLangEnumBridge("冲销", "AdjustOperTypeEnum_3", "fi-bcm-business")),
    CHECKTARLINKREPEATOPERATION("checktarlinkrepeat", new MultiLangEnumBridge("检查目标联动类型配置重复", "AdjustOperTypeEnum_4", "fi-bcm-business")),
    CREATEAUTOOPERATION("createauto", new MultiLangEnumBridge("自动生成", "AdjustOperTypeEnum_5", "fi-bcm-business")),
    DELETEOPERATION("delete", new MultiLangEnumBridge("删除", "AdjustOperTypeEnum_6", "fi-bcm-business")),
    OLAPDATALOCKCHECK_OPERATION("olapdatalockcheck", new MultiLangEnumBridge("数据锁定检查", "AdjustOperTypeEnum_7", "fi-bcm-business"));

    /**
     * The operation key is separate from the constant's name, e.g. OLAPDATALOCKCHECK_OPERATION
     * carries olapdatalockcheck, so renaming a constant does not change the key.
     */
    private final String operation;
    private final MultiLangEnumBridge bridge;

    AdjustOperTypeEnum(String operation, MultiLangEnumBridge bridge) {
        this.operation = operation;
        this.bridge = bridge;
    }

    /**
     * 操作标识。
     */
    public String getOperation() {
        return operation;
    }

    /**
     * 操作名称（当前语言）。
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
