package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A bare name of a spread formula that is neither a call nor a cell reference: TRUE, FALSE, NULL or a
 * name given to a function by the calculate service. Written as it stands.
 */
public class NameExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(name);
    }
}
