package kd.fi.bcm.business.formula.model.inv;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A function of equity papers and elimination templates that reads investment or adjustment data (GETINVPER,
 * GETINVACT, INV, GETJLENTRY, P), named as written; its key is its text.
 */
public class InvFunctionFormula extends Formula {

    private String name;

    @Override
    public void setFormulaName(String fname) {
        this.name = fname;
    }

    @Override
    public String getName() {
        return name;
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
