package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * Rows of extended data to save: the members every row has (fixDim), the extended fields (cols) and dimensions (dims)
 * each row gives values of, the rows, and after the save the rows that could not be saved (their col values, then
 * their dim values).
 */
public class EDSaveComInfo extends EdComInfo {

    private static final long serialVersionUID = 1L;

    private boolean ignoreuniquevalue;
    private Map<String, String> fixDim = new HashMap<>(8);
    private String[] cols = new String[0];
    private String[] dims = new String[0];
    private final List<Pair<Object[], String[]>> value = new ArrayList<>(16);
    private final List<Object[]> errorvalues = new ArrayList<>(4);

    public EDSaveComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    /** Whether a row like one already stored is saved as well (else it is refused). */
    public boolean isIgnoreuniquevalue() {
        return ignoreuniquevalue;
    }

    public void setIgnoreuniquevalue(boolean ignoreuniquevalue) {
        this.ignoreuniquevalue = ignoreuniquevalue;
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public String[] getCols() {
        return cols;
    }

    public void setCols(String[] cols) {
        this.cols = cols;
    }

    public String[] getDims() {
        return dims;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    /** Adds a row: its extended field values (in cols order) and members (in dims order). */
    public void addValue(Object[] colValues, String[] dimValues) {
        value.add(Pair.onePair(colValues, dimValues));
    }

    public List<Pair<Object[], String[]>> getValue() {
        return value;
    }

    public List<Object[]> getErrorvalues() {
        return errorvalues;
    }
}
