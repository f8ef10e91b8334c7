package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

/**
 * Evaluates formula expressions in one calculation context. This build holds only the context the
 * service is made for; the evaluation members come with the jobs that calculate.
 */
public class CalculateService {

    private final ICalContext ctx;

    public CalculateService(ICalContext ctx) {
        this.ctx = ctx;
    }
}
