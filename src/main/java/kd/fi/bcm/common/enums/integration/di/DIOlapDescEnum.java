/*
 * Holds the string code stored with a failed DI write; only the extended-data uniqueness failure,
 * code 1, exists.
 */
package kd.fi.bcm.common.enums.integration.di;

/**
 * DI 集成写入多维库失败时记录在转换表 fmsg 字段上的原因编码。
 */
public enum DIOlapDescEnum {
    /**
     * 拓展数据唯一性校验不通过，数据未写入。
     */
    EXTEND_UNIQUE("1");

    private final String index;

    DIOlapDescEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
