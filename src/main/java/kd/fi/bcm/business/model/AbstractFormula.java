package kd.fi.bcm.business.model;

import java.io.Serializable;

/**
 * A data-collect formula of a template cell: the template and floating area it lies in, its text
 * (e.g. =acct("1001","@customer","@")), the dimensions of the cell's row and column members with their
 * member numbers ("@" marks a dimension whose member comes from the floating line), and the message of a
 * failure met while collecting.
 */
public class AbstractFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templeId;
    private String floatarea;
    private String formulaStr;
    private String[] rowcols = new String[0];
    private String[] rowcolMemNum = new String[0];
    private String msg;

    public Long getTempleId() {
        return templeId;
    }

    public void setTempleId(Long templeId) {
        this.templeId = templeId;
    }

    public String getFloatarea() {
        return floatarea;
    }

    public void setFloatarea(String floatarea) {
        this.floatarea = floatarea;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String[] getRowcols() {
        return rowcols;
    }

    public void setRowcols(String[] rowcols) {
        this.rowcols = rowcols;
    }

    public String[] getRowcolMemNum() {
        return rowcolMemNum;
    }

    public void setRowcolMemNum(String[] rowcolMemNum) {
        this.rowcolMemNum = rowcolMemNum;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
