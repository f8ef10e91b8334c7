package kd.fi.bcm.business.mergecontrol.custom;

import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.model.ResultBox;

/**
 * A customer's own checks of merge-flow submit and send back: for each org refused, the messages why.
 */
public interface MergeFlowCustomService {

    Map<Long, ResultBox> customSubmitCheckFlow(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds, boolean isEC);

    Map<Long, ResultBox> customBackCheckFlow(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds, boolean isEC);
}
