package kd.fi.bcm.business.formula.model.value;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;

/**
 * Receives the result of a formula calculated as part of a collected (batch) calculation.
 */
public interface ICollectResultHandle {

    /**
     * The collected result of the formula (collects) for the member combination of dynaKey.
     */
    void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx);

    void handle(IFormula formula, ICalContext ctx);
}
