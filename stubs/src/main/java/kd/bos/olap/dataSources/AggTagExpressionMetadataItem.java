// Stands in for the host platform: a member expression summing every member that carries one of the given tags.
package kd.bos.olap.dataSources;

public class AggTagExpressionMetadataItem extends ExpressionMetadataItem {

    private static final long serialVersionUID = 1L;

    private String tags;

    @Override
    public String getExpressionType() {
        return "AggTag";
    }

    @Override
    public String getTags() {
        return tags;
    }

    /** The tags, comma-joined ("internal,external"). */
    public void setTags(String tags) {
        this.tags = tags;
    }
}
