/*
 * Maps each CM053 control mode to the string code held in SceneSettingVo.setting.
 */
package kd.fi.bcm.common.config;

/**
 * 参数 CM053 对一个情景的合并控制方式。
 */
public enum CM053SettingEnum {
    /**
     * 不控制。
     */
    NOT_CONTROL("0"),
    /**
     * 仅提示（未设置时的控制方式）。
     */
    ONLY_TIP("1"),
    /**
     * 禁止合并。
     */
    FORBIDDEN_MERGE("2");

    private final String value;

    CM053SettingEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored code, such as "2", not the constant name.
     */
    public String getValue() {
        return value;
    }
}
