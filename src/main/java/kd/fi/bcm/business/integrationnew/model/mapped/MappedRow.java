package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a combined mapping: the source members it takes, by source dimension number, the target members it gives
 * by target dimension number, the mappings its following source dimensions go through, and whether the mapped
 * amounts are negated.
 */
public class MappedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, MappedSourceItem> srcMapped = new LinkedHashMap<>(8);
    private final Map<String, MappedTargetItem> targMapped = new LinkedHashMap<>(8);
    private final Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair> srcDimRelations = new LinkedHashMap<>(4);
    private boolean negate;
    private boolean dyna;

    public MappedRow() {
    }

    public MappedRow(boolean negate, boolean dyna) {
        this.negate = negate;
        this.dyna = dyna;
    }

    public boolean isDyna() {
        return dyna;
    }

    public void addSrcMapped(MappedSourceItem item) {
        srcMapped.put(item.getMappedDim().getNumber(), item);
    }

    public Map<String, MappedSourceItem> getSrcMapped() {
        return srcMapped;
    }

    public Iterator<Map.Entry<String, MappedSourceItem>> srcMappediterator() {
        return srcMapped.entrySet().iterator();
    }

    /** Sets the target member of a target dimension. */
    public void addMappedTargetItem(MappedTargetItem item) {
        targMapped.put(item.getMappedDim().getNumber(), item);
    }

    /** The target members by target dimension number. */
    public Map<String, MappedTargetItem> getTargMapped() {
        return targMapped;
    }

    public Iterator<Map.Entry<String, MappedTargetItem>> targMappediterator() {
        return targMapped.entrySet().iterator();
    }

    /** Sets the mapping a following source dimension is mapped through. */
    public void putDimRelation(MappedDimItem srcDim, DimMappedRelation.SingleDimRelationPair relation) {
        srcDimRelations.put(srcDim, relation);
    }

    /** The mapping a source dimension is mapped through, null when it has none. */
    public DimMappedRelation.SingleDimRelationPair getDimRelationBySrcDim(MappedDimItem srcDim) {
        return srcDimRelations.get(srcDim);
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }
}
