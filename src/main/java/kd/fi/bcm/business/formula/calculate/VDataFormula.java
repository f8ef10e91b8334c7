/*
 * Formula named V_DATA whose result is the calculated object itself, stored through
 * fillBack(Object), and which carries a dimension-number map that VDataCalculate reads with
 * lower-cased keys to replace $Cur.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

public class VDataFormula extends Formula {

    /**
     * Starts empty, but setDimNumMap replaces it as a whole, so a null passed in leaves it null.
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
        return "V_DATA";
    }



    public static String getCVTName() {
        return "V_DATA";
    }

    public void setDimNumMap(Map<String, String> dimNumMap) {
        this.dimNumMap = dimNumMap;
    }

    public Map<String, String> getDimNumMap() {
        return dimNumMap;
    }
}
