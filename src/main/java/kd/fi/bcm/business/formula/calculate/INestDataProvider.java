package kd.fi.bcm.business.formula.calculate;

/**
 * Supplies the values of nested formulas to a calculation context. A context holds at most one.
 */
public interface INestDataProvider {
}
