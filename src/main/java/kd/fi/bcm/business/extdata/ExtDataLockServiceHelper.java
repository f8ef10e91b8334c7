package kd.fi.bcm.business.extdata;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Locks on converted extended data (bcm_extdatalock).
 */
public class ExtDataLockServiceHelper {

    private ExtDataLockServiceHelper() {
    }

    /** Whether the extension model's data of the org in the scenario, year, period and currency is locked. */
    public static boolean isLocked(long modelId, long extModelId, long orgId, long scenarioId, long yearId, long periodId,
                                   long currencyId) {
        return QueryServiceHelper.exists("bcm_extdatalock", new QFBuilder("model", "=", modelId)
                .and("extmodel", "=", extModelId).and("entity", "=", orgId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId).and("currency", "=", currencyId).toArray());
    }
}
