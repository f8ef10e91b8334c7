package kd.fi.bcm.business.formula.model;

/**
 * EXCRATE: an exchange rate read from the cube like V, the account naming the rate; the calculator
 * fills the rate's own default members.
 */
public class ExcRateFormula extends VFormula {

    @Override
    public String getName() {
        return FormulaEnum.ExcRate.getCode();
    }
}
