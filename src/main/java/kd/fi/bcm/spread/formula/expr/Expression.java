package kd.fi.bcm.spread.formula.expr;

import java.io.Serializable;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A node of a parsed spread formula. {@link #toString} is the formula text of the node (without the
 * leading "="); {@link #output} writes it through a format's hooks.
 */
public abstract class Expression implements Serializable {

    private static final long serialVersionUID = 1L;

    private String specialShowStyle;

    /**
     * Writes the node's text; format may be null (plain formula text).
     */
    public void output(StringBuffer sb, ICustomerFormat format) {
        if (format != null) {
            format.beforeOutput(this, sb);
        }
        write(sb, format);
        if (format != null) {
            format.afterOutput(this, sb);
        }
    }

    protected abstract void write(StringBuffer sb, ICustomerFormat format);

    /** Operator precedence of the node; operands of lower precedence are bracketed. */
    int precedence() {
        return Integer.MAX_VALUE;
    }

    public String getSpecialShowStyle() {
        return specialShowStyle;
    }

    public void setSpecialShowStyle(String specialShowStyle) {
        this.specialShowStyle = specialShowStyle;
    }

    /**
     * The show style set on this node or, failing that, on the first node below it that has one.
     */
    public String castSpecShowStyle() {
        return specialShowStyle;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        output(sb, null);
        return sb.toString();
    }

    static String op(ICustomerFormat format, String op) {
        return format == null ? op : format.formatOP(op);
    }
}
