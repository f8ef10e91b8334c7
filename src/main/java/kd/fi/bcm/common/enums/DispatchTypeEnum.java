/*
 * Lists the operations an intelligent-schedule entry can run, each pairing the lower-case code
 * stored on the entry with a translated label. No lookup by code is provided here, so reading a
 * stored code back means comparing it with getValue of each constant.
 */
package kd.fi.bcm.common.enums;

/**
 * Operation an intelligent-schedule entry runs ("fexecoperation"); the value is the stored code.
 */
public enum DispatchTypeEnum {

    SHAREHOLDINGCALC("shareholdingcalc", new MultiLangEnumBridge("持股关系计算", "DispatchTypeEnum_0", "fi-bcm-business")),
    COPYINVEST("copyinvest", new MultiLangEnumBridge("复制权益数据", "DispatchTypeEnum_1", "fi-bcm-business")),
    MERGE("merge", new MultiLangEnumBridge("合并", "DispatchTypeEnum_2", "fi-bcm-business")),
    PERIODMANAGE("periodmanage", new MultiLangEnumBridge("期间管理", "DispatchTypeEnum_3", "fi-bcm-business")),
    CONTINUE_ENTRY("continue_entry", new MultiLangEnumBridge("连续性分录", "DispatchTypeEnum_4", "fi-bcm-business")),
    CALCULATE("calculate", new MultiLangEnumBridge("计算", "DispatchTypeEnum_5", "fi-bcm-business")),
    MERGEFLOW("mergeflow", new MultiLangEnumBridge("合并流程", "DispatchTypeEnum_6", "fi-bcm-business")),
    MERGETASK("mergetask", new MultiLangEnumBridge("合并任务", "DispatchTypeEnum_7", "fi-bcm-business")),
    FOMULAR("fomular", new MultiLangEnumBridge("公式计算", "DispatchTypeEnum_8", "fi-bcm-business")),
    CREATE_AUTO_ADJUST("create_auto_adjust", new MultiLangEnumBridge("自动生成分录", "DispatchTypeEnum_9", "fi-bcm-business")),
    BEGIN_YEAR_CARRY("begin_year_carry", new MultiLangEnumBridge("年初结转", "DispatchTypeEnum_10", "fi-bcm-business"));

    /**
     * Each code equals its constant name in lower case. The stored form is this value, so compare
     * against it rather than against name().
     */
    private final String value;
    private final MultiLangEnumBridge bridge;

    DispatchTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * The text is fetched in the current language on each call, not cached.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
