package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.DrCRDirectEnum;

/**
 * A line of an adjustment template: its row, its data (the member id of each line dimension by
 * dimension number, and its "groupnum", "description" and "calculatecontent"), the side its amount
 * goes to, and the amount: a constant value, or formulas (one line each), or the difference of its
 * group when it is a balance line.
 */
public class CommonTemplateEntry implements Cloneable {

    private int row;
    private HashMap<String, Object> rowData = new HashMap<>(16);
    private DrCRDirectEnum dc;
    private BigDecimal value;
    private List<String> floatFormulas = new ArrayList<>(2);
    private boolean balanceLine;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public DrCRDirectEnum getDc() {
        return dc;
    }

    public void setDc(DrCRDirectEnum dc) {
        this.dc = dc;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public List<String> getFloatFormulas() {
        return floatFormulas;
    }

    /** Whether the amount comes from formulas (or, for a balance line, from its group). */
    public boolean isHasFormula() {
        return balanceLine || !floatFormulas.isEmpty();
    }

    public boolean isBalanceLine() {
        return balanceLine;
    }

    public void setBalanceLine(boolean balanceLine) {
        this.balanceLine = balanceLine;
    }

    /** A copy with its own line data and formulas. */
    @Override
    @SuppressWarnings("unchecked")
    public CommonTemplateEntry clone() {
        try {
            CommonTemplateEntry copy = (CommonTemplateEntry) super.clone();
            copy.rowData = (HashMap<String, Object>) rowData.clone();
            copy.floatFormulas = new ArrayList<>(floatFormulas);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
