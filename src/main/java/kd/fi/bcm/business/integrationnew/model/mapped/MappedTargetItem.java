package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;

/**
 * The target member a mapping row gives one target dimension ("*": the member follows the source value).
 */
public class MappedTargetItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final MappedDimItem mappedDim;

    public MappedTargetItem(long id, String number, MappedDimItem mappedDim) {
        this.id = id;
        this.number = number;
        this.mappedDim = mappedDim;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }
}
