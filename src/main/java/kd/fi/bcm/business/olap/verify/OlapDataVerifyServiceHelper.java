package kd.fi.bcm.business.olap.verify;

import kd.fi.bcm.business.period.PeriodSettingHelper;

/**
 * Checks before cube data of an org is written.
 */
public class OlapDataVerifyServiceHelper {

    private OlapDataVerifyServiceHelper() {
    }

    /**
     * Whether the data period of the org is open in the version: only then may its data be calculated (model
     * parameter CM012 decides for an org without a period setting).
     */
    public static boolean checkPeriodOpenStatus(Long modelId, String modelNum, String orgNum, Long scenarioId, Long yearId, Long periodId) {
        return PeriodSettingHelper.checkPeriodStatus(modelId, orgNum, scenarioId, yearId, periodId, PeriodSettingHelper.DATA_STATUS);
    }
}
