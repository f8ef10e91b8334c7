/*
 * Holds one binary operation of the tree and writes it back as formula text, with only the
 * brackets that precedence needs. precedenceOf ranks the operators. Leaves rank highest through
 * Expression's default, and sign and percent nodes rank 6, above every binary operator, so neither
 * is ever bracketed as an operand.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A binary operation of a spread formula: comparison (=, &lt;&gt;, &lt;, &gt;, &lt;=, &gt;=), text join (&amp;),
 * + -, * / and ^, in rising precedence. Operands of lower precedence are written in brackets.
 */
public class BinaryOperationExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String op;

    private Expression left;

    private Expression right;

    public BinaryOperationExpr(String op, Expression left, Expression right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public String getOp() {
        return op;
    }

    public Expression getLeft() {
        return left;
    }

    public void setLeft(Expression left) {
        this.left = left;
    }

    public Expression getRight() {
        return right;
    }

    public void setRight(Expression right) {
        this.right = right;
    }

    /**
     * Any operator not listed, that is each comparison, ranks 1.
     */
    static int precedenceOf(String op) {
        switch (op) {
            case "^":
                return 5;
            case "*":
            case "/":
                return 4;
            case "+":
            case "-":
                return 3;
            case "&":
                return 2;
            default:
                return 1;
        }
    }

    @Override
    int precedence() {
        return precedenceOf(op);
    }

    @Override
    public String castSpecShowStyle() {
        // The first style found, in order: this node, then the left operand, then the right
        // operand.
        String style = super.castSpecShowStyle();
        if (style == null && left != null) {
            style = left.castSpecShowStyle();
        }
        if (style == null && right != null) {
            style = right.castSpecShowStyle();
        }
        return style;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        // The parser groups equal operators to the left, so a left operand of equal rank needs no
        // brackets but a right one does: (1-2)-3 is written 1-2-3, while 1-(2-3) keeps its
        // brackets. (1+2)*3 keeps them because + ranks below *.
        operand(sb, format, left, left.precedence() < precedence());
        sb.append(op(format, op));
        operand(sb, format, right, right.precedence() <= precedence());
    }

    private static void operand(StringBuffer sb, ICustomerFormat format, Expression e, boolean bracket) {
        if (bracket) {
            sb.append('(');
        }
        e.output(sb, format);
        if (bracket) {
            sb.append(')');
        }
    }
}
