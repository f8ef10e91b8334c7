package kd.fi.bcm.business.innertrade.adjust;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Generates the inner-trade elimination entries of one merge org and template.
 */
public class AdjustRecordHelper {

    private AdjustRecordHelper() {
    }

    /**
     * Generates the entries of the template's settings (of the processes given, all when none) for the merge org in
     * the version and currency; progress (0-100) goes to the consumer. Returns "code" ("0" done, "-1" failed) and
     * "message".
     */
    public static Map<String, String> generateAdjustInfo(Long modelId, Long templateId, Long scenarioId, Long yearId, Long periodId,
                                                         Long currencyId, Long mergeOrgId, List<Long> processIds,
                                                         Consumer<Integer> progress, String executeSourceType) {
        AdjustICContext ctx = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId,
                Collections.singletonList(templateId), processIds, executeSourceType);
        ctx.setTaskConsumer(progress);
        return new AdjustRecordService(ctx).generateAdjustInfo();
    }
}
