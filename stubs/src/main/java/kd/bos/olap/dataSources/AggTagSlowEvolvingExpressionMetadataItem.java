// Stands in for the host platform: a tag aggregation that follows a member property which changes over time.
package kd.bos.olap.dataSources;

/**
 * The base expression names the tags; a member counts under a tag for the dates its slow-evolving profile of the
 * observed property gives that tag.
 */
public class AggTagSlowEvolvingExpressionMetadataItem extends ExpressionMetadataItem {

    private static final long serialVersionUID = 1L;

    private String observedPropertyNames;
    private AggTagExpressionMetadataItem baseExpression;

    @Override
    public String getExpressionType() {
        return "AggTagSlowEvolving";
    }

    @Override
    public String getTags() {
        return baseExpression == null ? null : baseExpression.getTags();
    }

    @Override
    public String getObservedPropertyNames() {
        return observedPropertyNames;
    }

    public void setObservedPropertyNames(String observedPropertyNames) {
        this.observedPropertyNames = observedPropertyNames;
    }

    public AggTagExpressionMetadataItem getBaseExpression() {
        return baseExpression;
    }

    public void setBaseExpression(AggTagExpressionMetadataItem baseExpression) {
        this.baseExpression = baseExpression;
    }
}
