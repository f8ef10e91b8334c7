package kd.fi.bcm.business.adjust.operation;

import kd.fi.bcm.business.AbstractContext;

/**
 * The context of an operation on adjustment entries: the model, scenario, year and period the
 * entries belong to, with the user objects the operation and its validators pass along
 * (e.g. {@code isSysToMDD}: audited entries are written to the cube as they are saved).
 */
public class AdjustOperationContext extends AbstractContext {

    private static final long serialVersionUID = 1L;

    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }
}
