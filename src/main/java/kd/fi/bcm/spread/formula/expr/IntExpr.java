/*
 * Holds a whole-number literal as an int and writes it in plain decimal, so a literal parsed from
 * "1E3" is written back as 1000.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A whole-number literal of a spread formula.
 */
public class IntExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final int value;

    public IntExpr(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(value);
    }
}
