package kd.fi.bcm.spread.formula.expr;

import java.math.BigDecimal;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A number literal of a spread formula that is not a whole number within int (e.g. 2.345).
 */
public class NumberExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final BigDecimal value;

    public NumberExpr(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(value.toPlainString());
    }
}
