package kd.fi.bcm.business.formula.model.chk;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * X: the sum of a column of an extended data model, parameter 0 being the serialised condition model
 * and further parameters "dim.member" overrides.
 */
public class XFormula extends Formula {

    public static final String NAME = "X";

    public void fillBack(BigDecimal value) {
        setValue(value);
    }

    @Override
    public void fillBack(Map<String, Object> dimMap) {
        setValue(dimMap.get(getKey()));
    }

    @Override
    public String getKey() {
        return toString();
    }

    @Override
    public String getName() {
        return NAME;
    }
}
