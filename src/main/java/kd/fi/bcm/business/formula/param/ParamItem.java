package kd.fi.bcm.business.formula.param;

import java.io.Serializable;

/**
 * One parameter of a formula function as the parser read it: a String for a quoted text (quotes
 * removed), an Integer, Long or BigDecimal for a number, a Boolean for TRUE or FALSE, and the raw text
 * for anything else. Calculators may replace it with a prepared value through {@link #fixParam}.
 */
public class ParamItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object param;

    public ParamItem(Object param) {
        this.param = param;
    }

    public Object getParam() {
        return param;
    }

    /**
     * Replaces the parameter value, e.g. by a value the calculator prepared from it.
     */
    public void fixParam(Object param) {
        this.param = param;
    }

    /**
     * The parameter's text; an absent parameter gives "".
     */
    @Override
    public String toString() {
        return param == null ? "" : param.toString();
    }
}
