package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.Objects;

/**
 * The version data is read in: model, scenario, year and period, and the intercompany parent
 * member whose children are checked for their validity in that version (0 for all). Equal
 * parameters are equal keys in caches.
 */
public class VersionParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long sceneId;
    private final long yearId;
    private final long periodId;
    private long parentId;

    public VersionParam(long modelId, long sceneId, long yearId, long periodId) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    /** The intercompany parent member, 0 for the whole dimension. */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VersionParam)) {
            return false;
        }
        VersionParam p = (VersionParam) o;
        return modelId == p.modelId && sceneId == p.sceneId && yearId == p.yearId && periodId == p.periodId && parentId == p.parentId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelId, sceneId, yearId, periodId, parentId);
    }

    @Override
    public String toString() {
        return modelId + "#" + sceneId + "#" + yearId + "#" + periodId + "#" + parentId;
    }
}
