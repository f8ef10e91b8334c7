package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a combined mapping: the source members it takes, by source dimension number, and whether the mapped
 * amounts are negated.
 */
public class MappedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, MappedSourceItem> srcMapped = new LinkedHashMap<>(8);
    private boolean negate;

    public void addSrcMapped(MappedSourceItem item) {
        srcMapped.put(item.getMappedDim().getNumber(), item);
    }

    public Map<String, MappedSourceItem> getSrcMapped() {
        return srcMapped;
    }

    public Iterator<Map.Entry<String, MappedSourceItem>> srcMappediterator() {
        return srcMapped.entrySet().iterator();
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }
}
