package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A text literal of a spread formula. {@link #getValue} is the text itself; {@link #toString} is the
 * literal as written in a formula, in double quotes with embedded quotes doubled.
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
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append('"').append(value.replace("\"", "\"\"")).append('"');
    }
}
