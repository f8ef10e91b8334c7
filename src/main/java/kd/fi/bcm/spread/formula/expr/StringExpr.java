package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A text literal of a spread formula. {@link #getValue} and {@link #toString} are the text itself; inside
 * a tree's text ({@link Expression#output}) it is written as in a formula, in double quotes with embedded
 * quotes doubled.
 */
public class StringExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringExpr(String value) {
        this.value = value == null ? "" : value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append('"').append(value.replace("\"", "\"\"")).append('"');
    }
}
