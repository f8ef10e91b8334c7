/*
 * Maps the single-value mapping scope codes 1 to 4 to constants, with an int lookup.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 单值映射的源成员范围（bcm_issinglemap 的 scope 字段）。
 */
public enum MapScopeEnum {
    /**
     * 等于。
     */
    EQUALS(1),
    /**
     * 介于（范围）。
     */
    RANGE(2),
    /**
     * 包含于（列举）。
     */
    INCLUDE(3),
    /**
     * 模糊匹配。
     */
    LIKE(4);

    private final int index;

    MapScopeEnum(int index) {
        this.index = index;
    }

    /**
     * 按范围编码查找，编码未知时返回 null。
     */
    public static MapScopeEnum getEnumByindex(int index) {
        for (MapScopeEnum value : values()) {
            // Primitive ints are compared, so any code outside 1 to 4, such as 0, returns null
            // rather than a default scope.
            if (value.index == index) {
                return value;
            }
        }
        return null;
    }
}
