package kd.fi.bcm.common.enums;

/**
 * Kind of preset integration template of a model: non-financial (LG) or financial (FIN).
 */
public enum HWModelTypeEnum {

    /** 非金融模板 */
    LG("LG"),
    /** 金融模板 */
    FIN("FIN");

    private final String number;

    HWModelTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
