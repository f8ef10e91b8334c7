/*
 * Describes each module an equity period copy can include: its switch key, its localized label and
 * the entity its data lives in. A module is found from its key by a linear scan over the
 * constants.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 股权期间复制的模块：模块标识（复制参数中的开关键）、名称和数据所在实体。
 */
public enum InvCopyModuleEnum {
    MERGE_NODE("mergenode", new MultiLangEnumBridge("合并节点", "InvCopyModuleEnum_0", "fi-bcm-business"), "bcm_mergesetentity"),
    /**
     * MERGE_STRUCT and COPY_ALL_STRUCT share bcm_mergestructinfo, so grouping the constants by
     * entityName gives four entities for five modules.
     */
    MERGE_STRUCT("mergestruct", new MultiLangEnumBridge("合并架构", "InvCopyModuleEnum_1", "fi-bcm-business"), "bcm_mergestructinfo"),
    INVEST_REF("investref", new MultiLangEnumBridge("股比关系", "InvCopyModuleEnum_2", "fi-bcm-business"), "bcm_invrelation"),
    DYNAMICTYPE_REF("dynamictyperef", new MultiLangEnumBridge("动态股比关系", "InvCopyModuleEnum_3", "fi-bcm-business"), "bcm_dynamicstockratio"),
    /**
     * 复制全部合并架构：与合并架构一同读取的开关，数据同在合并架构实体。
     */
    COPY_ALL_STRUCT("copyallstruct", new MultiLangEnumBridge("全部合并架构", "InvCopyModuleEnum_4", "fi-bcm-business"), "bcm_mergestructinfo");

    private final String type;
    private final MultiLangEnumBridge bridge;
    /**
     * The entity name is not unique across constants, so it cannot identify a single module; use
     * type for lookups.
     */
    private final String entityName;

    InvCopyModuleEnum(String type, MultiLangEnumBridge bridge, String entityName) {
        this.type = type;
        this.bridge = bridge;
        this.entityName = entityName;
    }

    public String type() {
        return type;
    }

    /**
     * 模块名称（当前语言）。
     */
    public String text() {
        // The label is resolved for the current language on each call.
        return bridge.loadKDString();
    }

    public String entityName() {
        return entityName;
    }

    /**
     * 按模块标识查找，标识未知时返回 null。
     */
    public static InvCopyModuleEnum getModuleEnumBy(String type) {
        for (InvCopyModuleEnum value : values()) {
            // Matching on the key is exact and case-sensitive, so MergeNode or a null key returns
            // null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
