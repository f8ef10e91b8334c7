package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * One area of a template grid: its range (e.g. "A1:E10"), its start cell and the base points that
 * float inside it.
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;
    private String startPosition;
    private List<BasePointInfo> basePoints = new ArrayList<>();

    /** How a floating member is shown in its cell. */
    public enum FloatMemDisplayPattern {
        /** 名称 */
        NAME,
        /** 简称 */
        SIMPLENAME
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    public List<BasePointInfo> getBasePoints() {
        return basePoints;
    }

    public void setBasePoints(List<BasePointInfo> basePoints) {
        this.basePoints = basePoints == null ? new ArrayList<>() : basePoints;
    }
}
