package kd.fi.bcm.business.vo;

/**
 * A column a V_DATA condition may name: a model dimension (number, short number and member-tree
 * entity), an extension field, or a field of an integration or EPM source (id, label, number). The
 * custom flag tells the kind of source field; "2" and "3" are read as properties.
 */
public class ColumnInfoVo {

    /**
     * 主键
     */
    private Long id;

    /**
     * 名称
     */
    private String name;

    /**
     * 编码
     */
    private String number;

    /**
     * 简码
     */
    private String shortNumber;

    /**
     * 成员实体
     */
    private String entity;

    /**
     * 字段类别
     */
    private String custom;

    public ColumnInfoVo(String number, String shortNumber, String entity) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.entity = entity;
    }

    public ColumnInfoVo(Long id, String name, String number, String shortNumber, String entity, String custom) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.shortNumber = shortNumber;
        this.entity = entity;
        this.custom = custom;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getCustom() {
        return custom;
    }
}
