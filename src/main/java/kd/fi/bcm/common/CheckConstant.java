package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the reconciliation (check) templates and the entries they generate.
 */
public class CheckConstant {

    /**
     * The preset custom-dimension fields of an entry, in order: position i holds the member of custom dimension
     * i + 1 (entrydim1 ... entrydim6 on check entries, dim1 ... dim6 on adjustment rows).
     */
    public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    private CheckConstant() {
    }
}
