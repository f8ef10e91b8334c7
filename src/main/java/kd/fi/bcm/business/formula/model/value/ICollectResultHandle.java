package kd.fi.bcm.business.formula.model.value;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Receives the result of a formula calculated as part of a collected (batch) calculation.
 */
public interface ICollectResultHandle {

    void handle(IFormula formula, ICalContext ctx);
}
