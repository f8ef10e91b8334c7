/*
 * Holds a sign or percent node and writes its operator before or after the operand, bracketing the
 * operand only when it is a binary operation.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A sign (-, +) before an operand, or a percent sign (%) after it.
 */
public class UnaryOperationExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String op;

    private Expression operand;

    public UnaryOperationExpr(String op, Expression operand) {
        this.op = op;
        this.operand = operand;
    }

    public String getOp() {
        return op;
    }

    public Expression getOperand() {
        return operand;
    }

    public void setOperand(Expression operand) {
        this.operand = operand;
    }

    @Override
    int precedence() {
        // Above every binary rank (at most 5), matching the parser, where signs and % bind before
        // any binary operator: -2^2 is written back unchanged.
        return 6;
    }

    @Override
    public String castSpecShowStyle() {
        String style = super.castSpecShowStyle();
        return style == null && operand != null ? operand.castSpecShowStyle() : style;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        // Binary operands are bracketed, so -(1+2) stays "-(1+2)"; a nested sign is not, so -(-3)
        // is written "--3", which parses back the same.
        boolean bracket = operand.precedence() < precedence();
        if (!"%".equals(op)) {
            sb.append(op(format, op));
        }
        if (bracket) {
            sb.append('(');
        }
        operand.output(sb, format);
        if (bracket) {
            sb.append(')');
        }
        if ("%".equals(op)) {
            sb.append(op(format, op));
        }
    }
}
