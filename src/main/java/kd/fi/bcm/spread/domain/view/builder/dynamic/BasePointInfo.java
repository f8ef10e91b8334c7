package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A base point of a floating area: the cells its floating members are laid out in (the dynamic range,
 * e.g. "A3:E3"), whether it floats horizontally (members as columns) or vertically (members as rows),
 * and its dimension lines.
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean directHoriz;
    private String dynaRange;
    private List<BasePointInnerLineInfo> basePointInnerLineInfo = new ArrayList<>();

    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public void setDirectHoriz(boolean directHoriz) {
        this.directHoriz = directHoriz;
    }

    public String getDynaRange() {
        return dynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }

    public void setBasePointInnerLineInfo(List<BasePointInnerLineInfo> basePointInnerLineInfo) {
        this.basePointInnerLineInfo = basePointInnerLineInfo == null ? new ArrayList<>() : basePointInnerLineInfo;
    }
}
