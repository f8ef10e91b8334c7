/*
 * Each constant carries the one-character code a sheet stores, and status() returns it.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 股权底稿的来源状态（底稿的 from 字段）。
 */
public enum SheetStatusEnum {
    /**
     * 自动生成，重新生成时会被替换。
     */
    AUTO("1"),
    /**
     * 存储（复制或保存的底稿），重新生成时保留。
     */
    STORAGE("2");

    private final String status;

    SheetStatusEnum(String status) {
        this.status = status;
    }

    /**
     * The stored code, which differs from name(); for example AUTO gives "1".
     */
    public String status() {
        return status;
    }
}
