package kd.fi.bcm.business.integration.util;

import java.util.List;

import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Helpers of the integration services.
 */
public class IntegrationUtil {

    /** Logs a query about to run: the entity, the fields selected and the filter. */
    public static void debugSql(WatchLogger log, String entity, QFBuilder builder, List<String> selectors) {
        log.info(String.format("query %s select %s where %s", entity, String.join(",", selectors), builder));
    }
}
