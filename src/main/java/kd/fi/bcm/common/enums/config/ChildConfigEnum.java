/*
 * Describes a sub-option under a multi-select financial parameter. Its business type value serves
 * as the sub-option's key, and the bridge supplies a localized label.
 */
package kd.fi.bcm.common.enums.config;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 财务参数的子参数：多选参数下按业务类型逐项开关的一项，业务类型值即子参数的键。
 */
public enum ChildConfigEnum {
    /**
     * CM003 下的子参数：允许打回股权自动生成的分录。
     */
    INVAUTOCREATE("invautocreate", new MultiLangEnumBridge("股权自动生成的分录", "ChildConfigEnum_0", "fi-bcm-business"));

    private final String businesstypevalue;
    private final MultiLangEnumBridge bridge;

    ChildConfigEnum(String businesstypevalue, MultiLangEnumBridge bridge) {
        this.businesstypevalue = businesstypevalue;
        this.bridge = bridge;
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }

    /**
     * 子参数名称（当前语言）。
     */
    public String getName() {
        // The label is looked up for the current language on every call instead of being cached in
        // the constant.
        return bridge.loadKDString();
    }
}
