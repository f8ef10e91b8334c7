package kd.fi.bcm.business.formula.calculate;

/**
 * Supplies values from outside the cube to a calculation context (e.g. the cells of a sheet being
 * calculated). A context holds at most one.
 */
public interface IExternalDataProvider {
}
