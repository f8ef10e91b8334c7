/*
 * A spreadsheet function that keeps whatever name setFormulaName gives it and is looked up in a
 * result map by its toString() text.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A spreadsheet function (AND, OR, MIN, ROUND, YEAR, MONTH, LEN ...), named as written.
 */
public class IFFormula extends Formula {

    private String name;

    /**
     * The name is stored only here, so getName returns null until this is called.
     */
    @Override
    public void setFormulaName(String fname) {
        this.name = fname;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    @Override
    public void fillBack(Map<String, Object> dimMap) {
        setValue(dimMap.get(getKey()));
    }

    @Override
    public String getKey() {
        return toString();
    }
}
