package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Hooks of {@link Expression#output}: called before and after each node is written, and asked for the
 * text of each operator (e.g. to write "=" as "==" for an evaluating engine).
 */
public interface ICustomerFormat {

    void beforeOutput(Expression ex, StringBuffer sb);

    void afterOutput(Expression ex, StringBuffer sb);

    String formatOP(String op);
}
