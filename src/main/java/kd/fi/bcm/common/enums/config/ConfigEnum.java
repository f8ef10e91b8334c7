/*
 * Lists the built-in financial parameters, each with its code, default name, global flag and
 * optional sub-options. The constructor builds each resource key from the code and freezes the
 * list of children. Two static filters split the constants into global and per-model sets.
 */
package kd.fi.bcm.common.enums.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 内置的财务参数（bcm_configsetting 的编码）。升级财务参数时，体系缺少的参数按这里的定义新建，
 * 新建时参数关闭；全局参数只建在模型 0 下，其余参数建在每个体系下。
 */
public enum ConfigEnum {
    /**
     * The third argument is the global flag. Only P002 and IS_OPEN_DATATRACE set it, so they are
     * the only two constants getGlobalConfigData returns.
     */
    CM001("CM001", "年初数结转锁定按不可录入提示", false),
    /**
     * CM003 is the only constant with a child, INVAUTOCREATE. All the others pass no varargs and
     * so get an empty list.
     */
    CM003("CM003", "允许打回自动生成的分录", false, ChildConfigEnum.INVAUTOCREATE),
    CM004("CM004", "提交时检查勾稽结果", false),
    CM006("CM006", "动态计算", false),
    CM012("CM012", "期间状态控制", false),
    CM014("CM014", "科目取数设置", false),
    CM018("CM018", "提交时检查账套结账", false),
    CM021("CM021", "打回时按上级组织校验写入权限", false),
    CM030("CM030", "非叶子节点需要归属", false),
    CM031("CM031", "是否启用原币", false),
    CM043("CM043", "开放不体现到合并报表范围的组织", false),
    CM044("CM044", "提交时检查校验状态", false),
    CM048("CM048", "调整分录按维度平衡", false),
    CM053("CM053", "按情景控制合并", false),
    CM056("CM056", "上年同期期间对照", false),
    CM060("CM060", "开启内部公司版本", false),
    CM063("CM063", "股权公式取数校验权限", false),
    P002("P002", "多组织模式", true),
    IS_NOTICE_BY_MERGE("isNoticeByMerge", "执行合并后发送消息通知", false),
    IS_OPEN_DATATRACE("isOpenDataTrace", "开启数据追踪", true);

    private final String number;
    private final MultiLangEnumBridge bridge;
    private final boolean global;
    private final List<ChildConfigEnum> childConfigs;

    ConfigEnum(String number, String name, boolean global, ChildConfigEnum... childConfigs) {
        this.number = number;
        // The resource key is built from the code, e.g. CM031 becomes ConfigEnum_CM031, so each
        // code must stay unique to keep the keys distinct.
        this.bridge = new MultiLangEnumBridge(name, "ConfigEnum_" + number, "fi-bcm-business");
        this.global = global;
        // Passing no varargs gives an empty array, so the list is empty rather than null. Wrapping
        // it stops callers from changing a constant's children.
        this.childConfigs = Collections.unmodifiableList(Arrays.asList(childConfigs));
    }

    /**
     * 参数编码。
     */
    public String getNumber() {
        return number;
    }

    /**
     * 参数名称（当前语言）。
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * 参数下按业务类型开关的子参数，没有时为空列表。
     */
    public List<ChildConfigEnum> getChildConfigs() {
        return childConfigs;
    }

    /**
     * 全局参数（只存在于模型 0 下）。
     */
    public static List<ConfigEnum> getGlobalConfigData() {
        // The capacity of 4 is only a sizing hint; the list still grows if more constants are
        // flagged global. Each call returns a new mutable list.
        List<ConfigEnum> result = new ArrayList<>(4);
        for (ConfigEnum value : values()) {
            if (value.global) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * 各体系自己的参数。
     */
    public static List<ConfigEnum> getLocalConfigData() {
        // Sized for all the constants; with the current set, 18 of the 20 land here, and each call
        // returns a new mutable list.
        List<ConfigEnum> result = new ArrayList<>(values().length);
        for (ConfigEnum value : values()) {
            if (!value.global) {
                result.add(value);
            }
        }
        return result;
    }
}
