/*
 * Keeps a template grid's areas in an insertion-ordered set, filled in place by the setter.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The areas of a template grid, in the order the grid lists them.
 */
public class AreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getter returns this live set, so callers' edits change the manager.
     */
    private final Set<PositionInfo> postionInfoSet = new LinkedHashSet<>();

    public Set<PositionInfo> getPostionInfoSet() {
        return postionInfoSet;
    }

    public void setPostionInfoSet(Collection<PositionInfo> postionInfos) {
        // Clearing first makes the call a replacement; a null collection leaves no areas.
        postionInfoSet.clear();
        if (postionInfos != null) {
            postionInfoSet.addAll(postionInfos);
        }
    }
}
