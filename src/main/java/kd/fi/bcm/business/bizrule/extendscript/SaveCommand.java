package kd.fi.bcm.business.bizrule.extendscript;

import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;

/**
 * The rows a rule script inserts into an extension model, saved together by the script's save call.
 */
public class SaveCommand extends EDSaveComInfo {

    private static final long serialVersionUID = 1L;

    public SaveCommand(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }
}
