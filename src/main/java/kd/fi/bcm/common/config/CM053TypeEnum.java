/*
 * Maps the two scene setting types to the string code held in SceneSettingVo.type.
 */
package kd.fi.bcm.common.config;

/**
 * 按情景设置参数（CM044、CM053）中一条情景设置的类型。
 */
public enum CM053TypeEnum {
    /**
     * 适用：情景按该条设置处理。
     */
    APPLY("1"),
    /**
     * 例外：情景不受参数控制。
     */
    EXCEPTION("2");

    private final String value;

    CM053TypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored code, "1" or "2".
     */
    public String getValue() {
        return value;
    }
}
