package kd.fi.bcm.business.bizstatus.access;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One kind of business status (lock) of cells: prepares its data once, then checks cell by cell and keeps the keys
 * of the cells it locks.
 */
public interface IBizStatusAccess {

    int getStatusCode();

    void addOtherAccess(List<IBizStatusAccess> accesses);

    void perPareData();

    void beforeCheckSingle(Map<String, String> comb);

    boolean checkSingle(Map<String, String> comb);

    Set<String> getMatchKey();

    Map<String, String> getSpecialColor();
}
