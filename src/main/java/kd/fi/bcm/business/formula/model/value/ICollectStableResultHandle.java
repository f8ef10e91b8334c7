package kd.fi.bcm.business.formula.model.value;

import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Receives formulas whose values are final, so that later calculations can reuse them.
 */
public interface ICollectStableResultHandle {

    void handle(List<IFormula> formulaList);
}
