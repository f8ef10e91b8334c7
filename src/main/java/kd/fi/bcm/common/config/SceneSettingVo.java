/*
 * Bean for one CM044 or CM053 scene setting row, filled from parameter JSON through its setters;
 * setting and type hold raw codes, not enums.
 */
package kd.fi.bcm.common.config;

/**
 * 按情景设置参数（CM044、CM053）分录中的一条情景设置，由参数 JSON 反序列化得到。
 */
public class SceneSettingVo {

    /** 情景编码 */
    private String sceneNumber;
    /** 控制方式，见 CM053SettingEnum */
    private String setting;
    /** 设置类型，见 CM053TypeEnum */
    private String type;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    /**
     * Being a plain string, any code in the JSON is accepted here, even one with no enum value.
     */
    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
