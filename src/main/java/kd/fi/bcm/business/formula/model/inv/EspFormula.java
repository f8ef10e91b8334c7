package kd.fi.bcm.business.formula.model.inv;

import java.math.BigDecimal;
import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Esp: an equity scale of an investment relation. Parameters: [org unit,] relation type, holder type, scenario, year,
 * period, shareholder, investee.
 */
public class EspFormula extends Formula {

    public void fillBack(BigDecimal value) {
        setValue(value);
    }

    @Override
    public void fillBack(Map<String, Object> dimMap) {
        setValue(dimMap.get(getKey()));
    }

    /** The parameters (without the unit) joined with "#". */
    @Override
    public String getKey() {
        StringJoiner sj = new StringJoiner("#");
        getParamList().forEach(p -> sj.add(p.toString()));
        return sj.toString();
    }

    @Override
    public String getName() {
        return FormulaEnum.Esp.getCode();
    }
}
