package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Visits each node of an expression tree (see {@link ExcelFormulaPaserHelper#walk}).
 */
@FunctionalInterface
public interface IExpressionHandler {

    void handle(Expression e);
}
