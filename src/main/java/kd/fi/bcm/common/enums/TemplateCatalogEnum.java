package kd.fi.bcm.common.enums;

/**
 * Preset paper-template catalogs: the catalog number and the template type of its templates.
 */
public enum TemplateCatalogEnum {

    /** 调整底稿 */
    PRTADJUST("PRTADJUST", "1"),
    /** 权益底稿 */
    INVELIM("INVELIM", "2");

    private final String number;
    private final String templatetype;

    TemplateCatalogEnum(String number, String templatetype) {
        this.number = number;
        this.templatetype = templatetype;
    }

    public String getNumber() {
        return number;
    }

    public String getTemplatetype() {
        return templatetype;
    }
}
