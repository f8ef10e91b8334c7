/*
 * Maps the collection state of an integration scheme execution to the int stored in collectstatus:
 * 0 ready, 1 collecting, 2 collected, 3 failed.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成方案执行记录的采集状态（bcm_isschemeexecuterec 的 collectstatus 字段）。
 */
public enum CollectStatusEnum {
    /**
     * 待采集：组织在方案下还没有执行记录。
     */
    READY(0),
    /**
     * 采集中。
     */
    COLLECTING(1),
    /**
     * 已采集。
     */
    COLLECTED(2),
    /**
     * 采集失败。
     */
    FAILED(3);

    private final int value;

    CollectStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
