// Stands in for the host platform: what a list column is made in.
package kd.bos.list;

public class ListColumnContext {

    private final Object entityType;
    private final boolean isMulti;

    public ListColumnContext(Object entityType, boolean isMulti) {
        this.entityType = entityType;
        this.isMulti = isMulti;
    }

    public Object getEntityType() {
        return entityType;
    }

    public boolean isMulti() {
        return isMulti;
    }
}
