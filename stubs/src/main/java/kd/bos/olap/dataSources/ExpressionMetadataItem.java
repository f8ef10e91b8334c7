// Stands in for the host platform: how a cube member computes its value from other members (set on a member).
package kd.bos.olap.dataSources;

import java.io.Serializable;

/**
 * An expression set on a member by a member alter command; the cube keeps its type, the tags it aggregates and, for
 * a slow-evolving one, the properties it observes.
 */
public abstract class ExpressionMetadataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kind of expression as the cube records it ("AggTag", "AggTagSlowEvolving"). */
    public abstract String getExpressionType();

    /** The tags (comma-joined) whose members the expression aggregates. */
    public abstract String getTags();

    /** The member properties (comma-joined) the expression follows over time; null when it follows none. */
    public String getObservedPropertyNames() {
        return null;
    }
}
