package kd.fi.bcm.business.formula.express;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An expression added to a calculate service: the text as given, the text the engine evaluates (each
 * formula function replaced by the name it was given), the UUIDs of those formulas in order, and the
 * exception met while reading it, if any.
 */
public class ExpressStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String express;

    private String parseExpr;

    private final List<String> childParseExpr = new ArrayList<>(4);

    private Exception exception;

    public ExpressStatus(String express, String parseExpr) {
        this.express = express;
        this.parseExpr = parseExpr;
    }

    public ExpressStatus(String express, Exception exception) {
        this.express = express;
        this.exception = exception;
    }

    public String getExpress() {
        return express;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    /** The UUIDs of the formulas of the expression, in the order they are written. */
    public List<String> getChildParseExpr() {
        return childParseExpr;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return express;
    }
}
