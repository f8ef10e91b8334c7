/*
 * Formula named VS_DATA that takes the given object directly as its value and holds its own
 * dimension-number map; it has the same members as VDataFormula under a different name.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

public class VSDataFormula extends Formula {

    /**
     * Starts empty, but the setter replaces the whole map, so a null passed in makes the getter
     * return null.
     */
    protected Map<String, String> dimNumMap = new HashMap<>(16);


    @Override
    public void fillBack(Map<String, Object> sparams) {

    }

    public void fillBack(Object object) {
        setValue(object);
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getName() {
        return "VS_DATA";
    }

    public static String getCVTName() {
        return "VS_DATA";
    }

    public void setDimNumMap(Map<String, String> dimNumMap) {
        this.dimNumMap = dimNumMap;
    }

    public Map<String, String> getDimNumMap() {
        return dimNumMap;
    }
}
