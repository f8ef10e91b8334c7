package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;

/**
 * The source member a mapping row takes from one source dimension.
 */
public class MappedSourceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MappedDimItem mappedDim;
    private final String number;

    public MappedSourceItem(MappedDimItem mappedDim, String number) {
        this.mappedDim = mappedDim;
        this.number = number;
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }

    public String getNumber() {
        return number;
    }
}
