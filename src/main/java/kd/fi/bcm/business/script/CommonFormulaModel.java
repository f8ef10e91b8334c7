package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a formula built in a formula designer, carried serialised as the formula's first
 * parameter: its conditions by name (e.g. extendsmodel, extendsfield, extendsFormula,
 * entryconditions, extendsmdfieldvalue) and the dimension members it fixes, by dimension number.
 */
public class CommonFormulaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> conditions = new HashMap<>(8);

    private final Map<String, String> dims = new HashMap<>(8);

    public Object getCondition(String key) {
        return conditions.get(key);
    }

    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    /** The member number the formula fixes for the dimension; null when it fixes none. */
    public String getDim(String dimNumber) {
        return dims.get(dimNumber);
    }

    public void addDim(String dimNumber, String memberNumber) {
        dims.put(dimNumber, memberNumber);
    }
}
