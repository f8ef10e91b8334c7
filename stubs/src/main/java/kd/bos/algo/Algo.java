// Stands in for the host platform: makes DataSets from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /** The rows of all inputs (of the first input's row meta), one after another. */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(input.getRows());
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }

    @Override
    public String toString() {
        return name;
    }
}
