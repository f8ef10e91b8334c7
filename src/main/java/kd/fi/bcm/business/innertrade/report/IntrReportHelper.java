package kd.fi.bcm.business.innertrade.report;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Writes of inner-trade report data.
 */
public class IntrReportHelper {

    private IntrReportHelper() {
    }

    /** Deletes the rows of the extension model (bcm_extenddata_bus) of the org in the version and currency. */
    public static void deleteExtData(String modelNumber, String orgNumber, String scenario, String year, String period,
                                     String currency, String extModelNumber) {
        DB.execute(DBRoute.of("bcm"), "delete from t_bcm_extenddata_bus where fmodelnumber = ? and fdatamodel = ?"
                        + " and forg = ? and fscene = ? and fyear = ? and fperiod = ? and fcurrency = ?",
                new Object[]{modelNumber, extModelNumber, orgNumber, scenario, year, period, currency});
    }
}
