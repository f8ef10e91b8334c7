package kd.fi.bcm.business.vo;

/**
 * One field of an EPM data model: id (text, numeric when the field is stored), label and field key.
 */
public class EPMDataDetailVo {

    /**
     * 主键
     */
    private String id;

    /**
     * 名称
     */
    private String label;

    /**
     * 字段标识
     */
    private String field;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
