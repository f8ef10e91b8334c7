package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.Dimension;

/**
 * One dimension line of a base point: the dimension, whether it floats (its members are laid out as
 * rows or columns when the report is drawn) and the member ranges it floats over.
 */
public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Dimension dimension;
    private boolean floated;
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>();

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public boolean isFloated() {
        return floated;
    }

    public void setFloated(boolean floated) {
        this.floated = floated;
    }

    /** The ranges, as a list that callers may fill. */
    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes == null ? new ArrayList<>() : dynaMembScopes;
    }
}
