/*
 * Holds a call node whose argument list the parser or a caller fills in place, and writes it back
 * as NAME(arg,...).
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A function call of a spread formula: its name as written and its arguments, each an
 * {@link Expression} or, when a caller put one there, a plain value written as its text.
 */
public class FunctionExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String funcionName;

    private List<Object> parameters = new ArrayList<>(4);

    public FunctionExpr(String funcionName) {
        this.funcionName = funcionName;
    }

    public String getFuncionName() {
        return funcionName;
    }

    /**
     * The list itself, not a copy: adding to it changes the call.
     */
    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        // A null list is replaced by an empty one, so parameters is never null.
        this.parameters = parameters == null ? new ArrayList<>(4) : parameters;
    }

    @Override
    public String castSpecShowStyle() {
        String style = super.castSpecShowStyle();
        // Stops at the first Expression argument that yields a style; plain values are skipped.
        for (int i = 0; style == null && i < parameters.size(); i++) {
            if (parameters.get(i) instanceof Expression) {
                style = ((Expression) parameters.get(i)).castSpecShowStyle();
            }
        }
        return style;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(funcionName).append('(');
        // A null argument writes nothing but keeps its comma, so F(1,null) becomes "F(1,)". Other
        // plain values are written as their toString, and arguments are never bracketed, since
        // commas separate them.
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            Object p = parameters.get(i);
            if (p instanceof Expression) {
                ((Expression) p).output(sb, format);
            } else if (p != null) {
                sb.append(p);
            }
        }
        sb.append(')');
    }
}
