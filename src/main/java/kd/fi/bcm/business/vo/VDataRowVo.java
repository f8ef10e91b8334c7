/*
 * Base for one column of a fetch formula: a field reference, its condition and an optional
 * floating mapping. VDataFormulaVo's condition builder reads number, dimNum, condition,
 * floatMapping and isFloat; a floating column writes @floatMapping and ignores its condition, and
 * a blank condition is written as *. Subclasses decide how the reference part is formatted.
 */
package kd.fi.bcm.business.vo;

public abstract class VDataRowVo {
    /**
     * 维度/属性/集成字段编码
     */
    protected String number;

    /**
     * 维度字段标识
     */
    protected String dimNum;

    /**
     * 浮动维度映射
     */
    protected String floatMapping;

    /**
     * 数据取值条件
     */
    protected String condition;

    /**
     * 是否浮动维度
     */
    protected boolean isFloat;

    /**
     * 是否显示指定维度
     */
    protected boolean isShow;


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getFloatMapping() {
        return floatMapping;
    }

    public void setFloatMapping(String floatMapping) {
        this.floatMapping = floatMapping;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }
}
