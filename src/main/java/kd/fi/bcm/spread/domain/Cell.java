package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A cell of a template grid: its 0-based position, value, formula (text without the leading "=") and
 * the user objects the product keeps on it (member numbers, flags, saved formulas).
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    private int col;

    private Object value;

    private String formula;

    private Map<String, Object> userObject = new LinkedHashMap<>();

    private transient boolean changeVal;

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    /** Sets the value; a value other than the one held marks the cell changed. */
    public void setValue(Object value) {
        if (!Objects.equals(this.value, value)) {
            changeVal = true;
        }
        this.value = value;
    }

    /** Whether the value was changed since the cell was read. */
    @JSONField(serialize = false)
    public boolean isChangeVal() {
        return changeVal;
    }

    /** Marks the value as the one read: the cell counts as unchanged. */
    public void resetChangeVal() {
        changeVal = false;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        return formula != null && !formula.trim().isEmpty();
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public void setUserObject(Map<String, Object> userObject) {
        this.userObject = userObject == null ? new LinkedHashMap<>() : userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public Object getUserObject(String key, Object defaultValue) {
        Object v = userObject.get(key);
        return v == null ? defaultValue : v;
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public void removeUserObject(String key) {
        userObject.remove(key);
    }
}
