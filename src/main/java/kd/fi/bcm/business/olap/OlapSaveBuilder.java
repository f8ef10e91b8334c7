package kd.fi.bcm.business.olap;

import java.util.Collection;
import java.util.Collections;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Builds one save into a model's cube: the fixed members, the cross dimensions of the cell keys, one measure and
 * the cells (members of the cross dimensions in their order, value); doSave writes them replacing the old values.
 */
public class OlapSaveBuilder {

    private final String cubeNumber;
    private final SaveCommandInfo info = new SaveCommandInfo();
    private OlapSourceEnum sourceEnum;
    private boolean needMonitorDataStatus = true;
    private String measure;
    private Collection<Pair<String[], Object>> cellSet = Collections.emptyList();

    public OlapSaveBuilder(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    /** Whether the save is to mark the data status of what it writes. */
    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
        this.needMonitorDataStatus = needMonitorDataStatus;
    }


    public void setMeasures(String measure) {
        this.measure = measure;
        info.setMeasures(new String[]{measure});
    }

    public void addFixedDimension(String dimNumber, String memberNumber) {
        info.getFixedDimensions().add(new FixedDimension(dimNumber, memberNumber));
    }

    public void setCrossDimensions(String[] dimNumbers) {
        info.setDimensions(dimNumbers);
    }

    public void setCellSet(Collection<Pair<String[], Object>> cellSet) {
        this.cellSet = cellSet;
    }

    public void doSave() {
        if (cellSet.isEmpty()) {
            return;
        }
        CellSet cells = new CellSet(info.getDimensions(), info.getMeasures());
        for (Pair<String[], Object> cell : cellSet) {
            cells.set(cell.p1, measure, cell.p2);
        }
        if (sourceEnum != null) {
            OlapCommandUtil.addSourceMeasure(cubeNumber, info, sourceEnum);
        }
        OlapServiceHelper.saveData(info, cells, cubeNumber, true, false);
    }
}
