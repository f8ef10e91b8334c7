package kd.fi.bcm.business.formula.model;

/**
 * A step a calculation context applies to each formula (e.g. filling default parameters or taking
 * over its value).
 */
public interface IFormulaHandle {

    void handle(IFormula f);
}
