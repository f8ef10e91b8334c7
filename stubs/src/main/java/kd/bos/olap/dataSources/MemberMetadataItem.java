// Stands in for the host platform: a member of a cube dimension and what a command sets on it.
package kd.bos.olap.dataSources;

import java.util.List;

import kd.bos.olap.metadata.MemberStorageTypes;

/**
 * What is left null is left as it stands in the cube.
 */
public class MemberMetadataItem extends MetadataItem {

    private static final long serialVersionUID = 1L;

    private MemberStorageTypes storageType;
    private List<AggFactorMetadataItem> aggFactors;
    private Boolean parentFactor;
    private ExpressionMetadataItem expression;
    private List<SlowEvolvingProfileMetadataItem> slowEvolvingProfiles;

    public MemberMetadataItem(String name) {
        super(name);
    }

    public MemberStorageTypes getStorageType() {
        return storageType;
    }

    public void setStorageType(MemberStorageTypes storageType) {
        this.storageType = storageType;
    }

    /** The member's children and their factors; they replace the ones the cube holds. */
    public List<AggFactorMetadataItem> getAggFactors() {
        return aggFactors;
    }

    public void setAggFactors(List<AggFactorMetadataItem> aggFactors) {
        this.aggFactors = aggFactors;
    }

    /** Whether the member aggregates through its parent_child members. */
    public Boolean getParentFactor() {
        return parentFactor;
    }

    public void setParentFactor(Boolean parentFactor) {
        this.parentFactor = parentFactor;
    }

    public ExpressionMetadataItem getExpression() {
        return expression;
    }

    public void setExpression(ExpressionMetadataItem expression) {
        this.expression = expression;
    }

    public List<SlowEvolvingProfileMetadataItem> getSlowEvolvingProfiles() {
        return slowEvolvingProfiles;
    }

    public void setSlowEvolvingProfiles(List<SlowEvolvingProfileMetadataItem> slowEvolvingProfiles) {
        this.slowEvolvingProfiles = slowEvolvingProfiles;
    }
}
