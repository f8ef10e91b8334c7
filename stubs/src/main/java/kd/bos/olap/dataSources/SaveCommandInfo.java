// Stands in for the host platform: what an OLAP save writes: the dimensions of the cell keys, the measures, the fixed dimensions and the fixed measures.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] dimensions = new String[0];
    private String[] measures = new String[0];
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();
    private final Map<String, Object> fixedMeasures = new LinkedHashMap<>();

    /** The dimension numbers, in the order of the member numbers of each saved cell key. */
    public String[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(String[] dimensions) {
        this.dimensions = dimensions == null ? new String[0] : dimensions;
    }

    /** The measures whose values the cells carry. */
    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures == null ? new String[0] : measures;
    }

    /** Dimensions whose member is the same for every saved cell; the list may be added to. */
    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    /** Measures written with the same value into every saved cell, by measure name; the map may be added to. */
    public Map<String, Object> getFixedMeasures() {
        return fixedMeasures;
    }
}
