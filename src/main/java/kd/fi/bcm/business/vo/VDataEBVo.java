package kd.fi.bcm.business.vo;

/**
 * Budget-model (EB) dimension row. Without a property it is written as number.; with one as
 * [dimNum.property]. A single plain value is written without braces.
 */
public class VDataEBVo extends VDataRowVo {

    /**
     * 属性编码（name、number），为空时取成员本身
     */
    private String property;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
