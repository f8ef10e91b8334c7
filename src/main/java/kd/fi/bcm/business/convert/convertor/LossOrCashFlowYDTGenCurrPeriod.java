package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Current-period amounts of profit-and-loss accounts from year-to-date ones: this period's YTD less the YTD of the
 * period offset periods before in the same year (none before the first period).
 */
public class LossOrCashFlowYDTGenCurrPeriod extends AbstractGenerator {

    private final int offset;

    public LossOrCashFlowYDTGenCurrPeriod(GeneratorContext ctx, int offset) {
        super(ctx);
        this.offset = offset;
    }

    @Override
    protected Map<String, BigDecimal> compute() {
        String[] previous = previousPeriod(offset, false);
        Map<String, BigDecimal> before = lossCells(previous[0], previous[1], YTD);
        Map<String, BigDecimal> result = new LinkedHashMap<>(32);
        lossCells(fix(DimTypesEnum.YEAR).number, fix(DimTypesEnum.PERIOD).number, YTD).forEach((key, ytd) ->
                result.put(withChangeType(key, CURRENT_PERIOD), ytd.subtract(before.getOrDefault(key, BigDecimal.ZERO))));
        before.forEach((key, ytd) -> result.putIfAbsent(withChangeType(key, CURRENT_PERIOD), ytd.negate()));
        return result;
    }
}
