/*
 * Ranks single-value mapping matches by number: an exact match at 999 beats a list match at 3, and
 * the wildcard at -1 loses to all the others.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 单值映射命中时的优先级：数值越大越优先。
 */
public enum ValueItemPriorityEnum {
    /**
     * 等于某个确定成员。
     */
    HIGH(999),
    /**
     * 包含于列举的成员。
     */
    IN(3),
    /**
     * 介于成员范围。
     */
    BETWEEN(2),
    /**
     * 模糊匹配。
     */
    LIKE(1),
    /**
     * 通配符 *。
     */
    LOW(-1);

    private final int value;

    ValueItemPriorityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
