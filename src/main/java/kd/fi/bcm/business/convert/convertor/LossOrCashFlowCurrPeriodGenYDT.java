package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Year-to-date amounts of profit-and-loss accounts from current-period ones: this period's amount plus the YTD of
 * the period offset periods before in the same year (none before the first period).
 */
public class LossOrCashFlowCurrPeriodGenYDT extends AbstractGenerator {

    private final int offset;

    public LossOrCashFlowCurrPeriodGenYDT(GeneratorContext ctx, int offset) {
        super(ctx);
        this.offset = offset;
    }

    @Override
    protected Map<String, BigDecimal> compute() {
        String[] previous = previousPeriod(offset, false);
        Map<String, BigDecimal> result = new LinkedHashMap<>(32);
        lossCells(previous[0], previous[1], YTD).forEach((key, ytd) -> result.put(withChangeType(key, YTD), ytd));
        lossCells(fix(DimTypesEnum.YEAR).number, fix(DimTypesEnum.PERIOD).number, CURRENT_PERIOD)
                .forEach((key, current) -> result.merge(withChangeType(key, YTD), current, BigDecimal::add));
        return result;
    }
}
