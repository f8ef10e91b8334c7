package kd.fi.bcm.business.formula.model.inv;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * Inv_SpecExpr: resolves a special sign of an investment formula ($HOLDERORG, $INVESTORG, currencies,
 * JL dimensions). Parameter 0 is the kind ({@link kd.fi.bcm.fel.enums.Inv_SpecExprEnum}), then
 * shareholder, investee and the kind's own parameters.
 */
public class Inv_SpecExprFormula extends Formula {

    public static final String NAME = "Inv_SpecExpr";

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
