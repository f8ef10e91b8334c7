/*
 * Holds the stored codes for which merge nodes an equity period copy covers, from 1 for the chosen
 * node alone up to 3.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 股权期间复制的合并节点范围（复制参数 copyway）。
 */
public enum InvCopyWayEnum {
    /**
     * 仅所选节点。
     */
    NODE_ONLY("1"),
    /**
     * 所选节点及其下级。
     */
    NODE_AND_SUB("2"),
    /**
     * 实体根节点及其全部下级。
     */
    ENTITY_AND_SUB("3");

    private final String type;

    InvCopyWayEnum(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
