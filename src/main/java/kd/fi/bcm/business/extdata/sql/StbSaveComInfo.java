/*
 * Subclass whose getSrcStr returns its own private field, fixed at "STB", and whose constructor
 * passes its three arguments up to EDSaveComInfo unchanged.
 */
package kd.fi.bcm.business.extdata.sql;

public class StbSaveComInfo extends EDSaveComInfo {

    private String srcStr = "STB";

    public StbSaveComInfo(String modelNumer, String extGroup, String datamodel) {
        super(modelNumer, extGroup, datamodel);
    }

    @Override
    public String getSrcStr() {
        return srcStr;
    }
}
