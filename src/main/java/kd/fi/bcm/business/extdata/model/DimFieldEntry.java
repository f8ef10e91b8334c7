package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * A dimension an extension model's rows are kept by (entry dimfieldentry of bcm_extendsmodel).
 */
public class DimFieldEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem dimension;

    public DimFieldEntry(SimpleItem dimension) {
        this.dimension = dimension;
    }

    /** The dimension (bcm_dimension id and number). */
    public SimpleItem getDimension() {
        return dimension;
    }
}
